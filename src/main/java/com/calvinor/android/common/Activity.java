/*
 * Base activity that owns the AsyncTasks it launches, the refresh spinner in the options menu and
 * the analytics callbacks. executeTask records each task and runs it on a shared executor where
 * one is available. onPause schedules a delayed pass that drops finished tasks, and onStop cancels
 * every unfinished one. onCreate must run first, because it creates the Handler these steps post
 * to and fetches the tracker used in onResume and onPause. setRefreshing swaps the refresh menu
 * item for a spinning image, and the animation's repeat callback removes it once refreshing is
 * cleared.
 */
package com.calvinor.android.common;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calvinor.android.common.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class Activity extends AppCompatActivity {
    /**
     * Static, so every activity shares one executor, which is created on the first task.
     */
    private static TaskExecutor executor = null;
    private Handler handler;
    protected AnalyticsTracker tracker;
    /**
     * Holds the tasks started through executeTask; it is null until the first one and null again
     * after cancelTasks.
     */
    private List<AsyncTask> runningTasks;
    public Menu optionsMenu;
    /**
     * Blocks turning the spinner on, but never turning it off.
     */
    public boolean refreshLocked;
    public boolean resumed;
    /**
     * True while a cleanup post is pending, so repeated pauses or task starts do not stack up
     * posts.
     */
    private volatile boolean cleanupScheduled;
    protected int orientation;
    List<ActivityHandler> observers;
    /**
     * refreshing is the requested state. animating is true between the animation's start and its
     * end or a stopping repeat, and it is checked so a spin that is still running is not started
     * again.
     */
    public volatile boolean refreshing;
    public volatile boolean animating;
    public View refreshView;
    public Animation refreshAnimation;
    /**
     * Runs on the handler about eight seconds after it is scheduled. It removes FINISHED tasks so
     * the list does not keep growing, then clears the flag so the next pause or task can schedule
     * another pass.
     */
    private Runnable cleanupTask = new Runnable() {
        public final void run() {
            if (runningTasks != null) {
                Iterator<AsyncTask> iterator = runningTasks.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    AsyncTask task = iterator.next();
                    if (task != null && task.getStatus() == android.os.AsyncTask.Status.FINISHED) {
                        iterator.remove();
                    }
                } while (true);
            }
            cleanupScheduled = false;
        }
    };

    /**
     * The handler is built only in onCreate, so executeTask and cancelTasks need onCreate to have
     * run first.
     */
    public Activity() {
        handler = null;
        runningTasks = null;
        observers = null;
        cleanupScheduled = false;
    }

    public boolean hasActionBar() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Requests that do not change the state are ignored, for example true while already
     * refreshing, and true while refreshLocked. Turning refreshing off only clears the flag; the
     * spinner then stops at its next repeat through the listener.
     */
    public final void setRefreshing(boolean doRefresh) {
        if (refreshLocked
                && doRefresh) {
            return;
        }
        if (!refreshing
                && !doRefresh
                || refreshing
                && doRefresh) {
            return;
        }
        // Asks for the menu to be created; if it is still null afterwards, this call does nothing
        // more.
        if (optionsMenu == null) {
            supportInvalidateOptionsMenu();
        }
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                if (doRefresh) {
                    if (!refreshing) {
                        refreshing = true;
                        // The animation and its listener are built once per activity and reused
                        // for later refreshes.
                        if (refreshAnimation == null) {
                            refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                            // Stops the spinner at the end of a turn once refreshing is cleared
                            refreshAnimation.setAnimationListener(new Animation.AnimationListener() {
                                public final void onAnimationRepeat(Animation animation) {
                                    if (!refreshing) {
                                        // done records that the action view was found and cleared;
                                        // when it was not, the animation itself is cancelled and
                                        // reset so that it stops repeating.
                                        boolean done = false;
                                        if (refreshItem != null) {
                                            View actionView = MenuItemCompat.getActionView(refreshItem);
                                            if (actionView != null) {
                                                done = true;
                                                actionView.clearAnimation();
                                                MenuItemCompat.setActionView(refreshItem, null);
                                            } else {
                                                if (refreshView != null) {
                                                    refreshView.clearAnimation();
                                                }
                                                MenuItemCompat.setActionView(refreshItem, null);
                                            }
                                        }
                                        if (!done) {
                                            refreshAnimation.cancel();
                                            refreshAnimation.reset();
                                        }
                                        animating = false;
                                    }
                                }

                                public final void onAnimationStart(Animation animation) {
                                    animating = true;
                                }

                                public final void onAnimationEnd(Animation animation) {
                                    animating = false;
                                }
                            });
                        }
                        // If the previous spin has not reached its repeat callback, it is still
                        // running, and setting refreshing back to true lets it continue instead of
                        // starting a second one.
                        if (!animating) {
                            // The root of the progress layout must be an ImageView for the casts
                            // below; it shows the item's own icon rotating.
                            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
                            refreshView = (ImageView) MenuItemCompat.getActionView(refreshItem);
                            ImageView imageview = (ImageView) refreshView;
                            imageview.setImageDrawable(refreshItem.getIcon());
                            imageview.clearAnimation();
                            imageview.startAnimation(refreshAnimation);
                        }
                    }
                }
                else {
                    refreshing = false;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button closes the activity.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void onOrientationChanged(int orientation) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Subclasses return false to hide the bar; otherwise the bar's shadow is removed by
        // setting its elevation to zero.
        if (!hasActionBar()) {
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (actionBar != null) {
            actionBar.setElevation(0f);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unfinished tasks are cancelled whenever the activity stops, so their results are not
        // delivered after onStop.
        resumed = false;
        cancelTasks();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // tracker is set in onCreate, and getAnalytics never returns null, so it needs no check
        // here.
        tracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        tracker.onPause(this);
        // Schedules pruning of finished tasks without cancelling the ones still running.
        scheduleCleanup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the target of each registered handler and then empties the list, so no observer
        // keeps its target after destroy.
        if (observers != null) {
            Iterator<ActivityHandler> iterator = observers.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                ActivityHandler observer = iterator.next();
                if (observer != null) {
                    observer.target.clear();
                }
            } while (true);
            observers.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The app's Application class must extend AbsApplication, or this cast fails; every
        // activity creation also refreshes the shared AppHelper.
        AbsApplication application = (AbsApplication)getApplication();
        tracker = application.getAnalytics();
        application.appHelper.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only reached when the activity handles configuration changes itself; subclasses react
        // through onOrientationChanged.
        orientation = newConfig.orientation;
        onOrientationChanged(orientation);
    }

    /**
     * Clears cleanupScheduled with the pending cleanup, so the next task schedules a new one.
     */
    public final void cancelTasks() {
        cleanupScheduled = false;
        handler.removeCallbacks(cleanupTask);
        if (runningTasks != null) {
            Iterator<AsyncTask> iterator = runningTasks.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                AsyncTask task = iterator.next();
                // cancel(true) may interrupt the running thread. The list is then dropped, and the
                // next executeTask starts a new one.
                if (task != null && task.getStatus() != android.os.AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            } while (true);
            runningTasks = null;
        }
    }

    private void scheduleCleanup() {
        // Keeps at most one cleanup pending at a time, posted about 8 s later.
        if (!cleanupScheduled) {
            cleanupScheduled = true;
            handler.removeCallbacks(cleanupTask);
            handler.postDelayed(cleanupTask, 8000L);
        }
    }

    @SuppressWarnings( {
        "rawtypes", "unchecked"
    })
    public final void executeTask(AsyncTask task) {
        // Passes one new Object as the only parameter, so doInBackground receives a one-element
        // array.
        executeTask(task, new Object());
    }

    @SuppressWarnings( {
        "rawtypes", "unchecked"
    })
    public final void executeTask(AsyncTask task, Object... params) {
        // Each task is recorded before it starts, and a cleanup is scheduled so the task is pruned
        // once it has finished.
        if (runningTasks == null) {
            runningTasks = new ArrayList<AsyncTask>();
        }
        scheduleCleanup();
        runningTasks.add(task);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (executor == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The executor is created once, on API 11 and later; below that, or when there is
                // no executor, the plain AsyncTask.execute is used.
                executor = new TaskUtils();
            }
            if (executor != null) {
                executor.execute(task, params);
                return;
            }
        }
        task.execute(params);
    }
}
