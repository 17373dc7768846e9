/*
 * Shows one stock's note in an editable text box, titled with the stock's name and symbol. The
 * note, symbol and name come from the launching intent's "note", "symbol" and "name" extras. OK
 * returns the edited text under "note" with RESULT_OK. Cancel returns RESULT_CANCELED with an
 * empty intent. The current text is also written to saved state as "origContent" and read back
 * into originalContent when the activity is re-created.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvinor.android.smartstockcn.R;

public class NoteEditorActivity extends BaseActivity {

  private TextView headerTitle;

  private EditText noteEditor;

  private String originalContent;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    // getExtras() returns null when the intent carries no extras, so launching this screen without
    // them throws here.
    final String note = intent.getExtras().getString("note");
    final String symbol = intent.getExtras().getString("symbol");
    final String name = intent.getExtras().getString("name");

    setContentView(R.layout.note_editor);

    headerTitle = (TextView) findViewById(R.id.headerTitle);
    headerTitle.setText(name + " ("+symbol+")");

    noteEditor = (EditText) findViewById(R.id.note);
    // The editor always starts from the passed note. The saved "origContent" read below only goes
    // into the field and is not put back into the editor by this method.
    noteEditor.setText(note);

    if (savedInstanceState != null) {
      originalContent = savedInstanceState.getString("origContent");
    }

    Button okButton = (Button) findViewById(R.id.okButton);
    Button cancelButton = (Button) findViewById(R.id.cancelButton);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent i = new Intent();

        // Cancel sends back an empty intent, so the caller gets no "note" extra.
        setResult(RESULT_CANCELED, i);
        finish();
      }
    });

    okButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        Intent i = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("note", noteEditor.getText().toString());
        i.putExtras(bundle);

        setResult(RESULT_OK, i);
        finish();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Captures the text as it is when state is saved, not the note the screen opened with.
    originalContent = noteEditor.getText().toString();
    outState.putString("origContent", originalContent);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
