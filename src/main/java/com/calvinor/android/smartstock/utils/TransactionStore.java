/*
 * Stores stock transactions per portfolio and symbol in a local SQLite database, along with a
 * derived summary table of held shares and cost and a cache of symbol info. Every data method
 * takes writeLock, even the ones that only read. Each opens the database through DatabaseHelper
 * and closes it in finally before unlocking, so calls on one store run one at a time. Methods that
 * add, change or move transactions rebuild the affected summary rows through refreshSummary inside
 * the same database transaction. Whole-portfolio and whole-symbol deletes and renames edit both
 * tables directly. Errors are swallowed and reported as false, null or an empty collection.
 */
package com.calvinor.android.smartstock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calvinor.android.smartstock.model.PositionHold;
import com.calvinor.android.smartstock.model.RawTransaction;
import com.calvinor.android.smartstock.model.Transaction;
import com.calvinor.android.smartstock.model.TransactionV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class TransactionStore {
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	/**
	 * Only the write half of the read-write lock is used, so reads exclude each other as well as
	 * writes. The write lock is reentrant, so a thread already holding it can still call these
	 * methods.
	 */
	public final Lock writeLock = rwLock.writeLock();
	private final Context context;
	public DatabaseHelper dbHelper;

	public TransactionStore(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Empties all three tables in one database transaction, symbol info included. If a delete
	 * throws, endTransaction runs without setTransactionSuccessful and rolls back the deletes
	 * already done.
	 */
	public final void clearAll() {
		writeLock.lock();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("TABLE_TRANSACTION", null, null);
			db.delete("TABLE_TRANSACTION_SUMMARY", null, null);
			db.delete("TABLE_SYMBOL_BASIC_INFO", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	public final boolean updateTransaction(String portfolio, String symbol,
			TransactionV2 transaction) {
		// The row is found by _id, so a transaction with id 0 is refused before the lock is taken.
		if (transaction == null || (transaction.getId() == 0)
				|| TextUtils.isEmpty(portfolio) || TextUtils.isEmpty(symbol))
			return false;

		writeLock.lock();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("portfolio", portfolio);
			cv.put("symbol", symbol);
			cv.put("type", transaction.getType());
			cv.put("shares", transaction.getShares());
			cv.put("price", transaction.getAvgPrice());
			cv.put("fee", transaction.getFee());
			cv.put("money", transaction.getMoney());
			long tDate = transaction.getDate();
			long tTimeStamp = 0;
			// A date of zero or less is replaced with the current time, so the updated row always
			// gets a positive tDate.
			if (tDate <= 0) {
				tTimeStamp = System.currentTimeMillis();
			} else {
				tTimeStamp = tDate;
			}
			cv.put("tDate", tTimeStamp);
			db.update("TABLE_TRANSACTION", cv,
					"_id=" + transaction.getId(), null);
			// This runs on the same connection and transaction, so the summary commits or rolls
			// back together with the edit. Only the summary for the portfolio and symbol passed in
			// is rebuilt.
			refreshSummary(db, portfolio, symbol);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	public final boolean insertTransactions(List<String> porfolios,
			List<String> symbols, List<Transaction> transactions) {
		// The three lists are read in parallel by index. An empty portfolio list returns false
		// without taking the lock.
		if (porfolios.size() == 0)
			return false;

		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// The loop runs over transactions.size(). If the portfolio or symbol list is shorter,
			// an index error is thrown, which the catch turns into false and a rollback of the
			// whole batch.
			for (int i = 0; i < transactions.size(); i++) {
				String portfolio = porfolios.get(i);
				String symbol = symbols.get(i);
				Transaction tx = transactions.get(i);
				ContentValues cv = new ContentValues();
				cv.put("portfolio", portfolio);
				cv.put("symbol", symbol);
				cv.put("type", tx.getType());
				cv.put("shares", tx.getShares());
				cv.put("price", tx.getAvgPrice());
				cv.put("fee", tx.getFee());
				// money is always written as 0 here. A type 2 row inserted this way therefore only
				// adds its fee to cost in computePosition.
				cv.put("money", 0);
				long tDate = tx.getDate();
				if (tDate <= 0) {
					tDate = System.currentTimeMillis();
				}
				cv.put("tDate", tDate);
				db.insert("TABLE_TRANSACTION", null, cv);
			}

			// Summaries are rebuilt after all inserts, so each one sees the whole batch. A pair
			// that appears several times is simply recomputed again.
			for (int i = 0; i < porfolios.size(); i++) {
				String portfolio = porfolios.get(i);
				String symbol = symbols.get(i);
				refreshSummary(db, portfolio, symbol);
			}

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	/**
	 * Unlike the other insert paths, this stores date as given, even when it is zero or negative,
	 * and takes money from the argument.
	 */
	public final boolean insertTransaction(String portfolio, String symbol,
			int type, float shares, float price, float fee, float money,
			long date) {

		writeLock.lock();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("portfolio", portfolio);
			cv.put("symbol", symbol);
			cv.put("type", type);
			cv.put("shares", shares);
			cv.put("price", price);
			cv.put("fee", fee);
			cv.put("money", money);
			cv.put("tDate", date);
			long rowId = db.insert("TABLE_TRANSACTION", null, cv);
			// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added.
			// In that case the summary is not rebuilt.
			if (rowId >= 0) {
				refreshSummary(db, portfolio, symbol);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	public final boolean deleteTransaction(String portfolio, String symbol,
			long txId) {
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			long rowsDel = db.delete("TABLE_TRANSACTION", "_id=" + txId, null);
			// When no row has this id, nothing is rebuilt, and the method still commits and
			// returns true.
			if (rowsDel > 0) {
				refreshSummary(db, portfolio, symbol);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	public final boolean deleteSymbolTransactions(String portfolio,
			String symbol) {
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// String.valueOf turns a null portfolio or symbol into the text "null", so the clause
			// matches that literal instead of throwing.
			long rowsDel = db.delete("TABLE_TRANSACTION",
					"portfolio=? and symbol=?", new String[] {
							String.valueOf(portfolio), String.valueOf(symbol) });
			if (rowsDel > 0) {
				// With no transactions left, refreshSummary deletes the summary row and inserts
				// nothing, because its list is empty.
				refreshSummary(db, portfolio, symbol);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	/**
	 * Recomputes one portfolio and symbol summary from scratch. It reads all matching
	 * transactions, deletes the existing summary rows, and inserts one new row only if any
	 * transaction remains. It neither starts a transaction nor closes db, so the caller must pass
	 * an open database and wrap the call in its own transaction.
	 */
	private static void refreshSummary(SQLiteDatabase db, String portfolio,
			String symbol) {
		String criteria = "portfolio=? and symbol=?";
		String[] criteriaArgs = new String[] { String.valueOf(portfolio),
				String.valueOf(symbol) };
		// Rows come newest first by tDate and then by cDate. computePosition only adds them up, so
		// the order can change the result only through float rounding.
		Cursor c = db.query(true, "TABLE_TRANSACTION", null, criteria,
				criteriaArgs, null, null, "tDate desc, cDate desc", null);
		List<TransactionV2> transactions = new ArrayList<TransactionV2>();
		if (c != null) {
			while (c.moveToNext()) {
				float shares = c.getFloat(c.getColumnIndex("shares"));
				float fee = c.getFloat(c.getColumnIndex("fee"));
				float price = c.getFloat(c.getColumnIndex("price"));
				float money = c.getFloat(c.getColumnIndex("money"));
				long tDate = c.getLong(c.getColumnIndex("tDate"));
				int type = c.getInt(c.getColumnIndex("type"));
				TransactionV2 tx = new TransactionV2();
				tx.setShares(shares);
				tx.setAvgPrice(price);
				tx.setDate(tDate);
				tx.setFee(fee);
				tx.setType(type);
				tx.setMoney(money);
				transactions.add(tx);
			}
			c.close();
		}

		// Deleting by the pair also removes any duplicate summary rows, which leaves at most one
		// row per pair afterwards.
		db.delete("TABLE_TRANSACTION_SUMMARY", criteria, criteriaArgs);
		if (transactions.size() > 0) {
			PositionHold position = computePosition(transactions);
			ContentValues cv = new ContentValues();
			cv.put("portfolio", portfolio);
			cv.put("symbol", symbol);
			cv.put("shares", position.getShares());
			cv.put("cost", position.getCost());
			db.insert("TABLE_TRANSACTION_SUMMARY", null, cv);
		}
	}

	/**
	 * Both tables are renamed without recomputing, because the stored shares and cost do not
	 * depend on the portfolio name.
	 */
	public final boolean renamePortfolio(String oldName, String newName) {
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues cv = new ContentValues();
			cv.put("portfolio", newName);

			db.update("TABLE_TRANSACTION", cv, "portfolio=?",
					new String[] { String.valueOf(oldName) });
			db.update("TABLE_TRANSACTION_SUMMARY", cv, "portfolio=?",
					new String[] { String.valueOf(oldName) });

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}

	}

	/**
	 * One transaction removes the portfolio's rows from both tables. No other pair's summary is
	 * affected, so nothing is recomputed.
	 */
	public final boolean deletePortfolio(String portfolio) {
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("TABLE_TRANSACTION", "portfolio=?",
					new String[] { String.valueOf(portfolio) });
			db.delete("TABLE_TRANSACTION_SUMMARY", "portfolio=?",
					new String[] { String.valueOf(portfolio) });
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}

	}

	/**
	 * The summary row is deleted directly instead of through refreshSummary, so it is removed even
	 * when no transaction rows matched.
	 */
	public final boolean deleteSymbol(String portfolio, String symbol) {
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("TABLE_TRANSACTION", "portfolio=? and symbol=?",
					new String[] { String.valueOf(portfolio),
							String.valueOf(symbol) });
			db.delete("TABLE_TRANSACTION_SUMMARY", "portfolio=? and symbol=?",
					new String[] { String.valueOf(portfolio),
							String.valueOf(symbol) });
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	/**
	 * Maps each portfolio that has a summary row for this exact symbol to its shares and cost. On
	 * error the map keeps whatever was read before the failure.
	 */
	public final Map<String, PositionHold> getHoldingsBySymbol(String symbol) {
		Map<String, PositionHold> holdings = new HashMap<String, PositionHold>();
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			String criteria = "symbol=?";
			Cursor c = db.query(true, "TABLE_TRANSACTION_SUMMARY", null,
					criteria, new String[] { String.valueOf(symbol) }, null,
					null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String portfolio = c.getString(c
							.getColumnIndex("portfolio"));
					float shares = c.getFloat(c.getColumnIndex("shares"));
					float cost = c.getFloat(c.getColumnIndex("cost"));
					// If two summary rows share a portfolio, the one read later replaces the
					// earlier one in the map.
					holdings.put(portfolio, new PositionHold(shares, cost));
				}
				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.unlock();
		}
		return holdings;
	}

	/**
	 * Works like getHoldingsBySymbol but is keyed by symbol within one portfolio. An empty map
	 * means either no holdings or a failed read.
	 */
	public final Map<String, PositionHold> getHoldingsByPortfolio(
			String portfolio) {
		Map<String, PositionHold> holdings = new HashMap<String, PositionHold>();
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			String criteria = "portfolio=?";
			Cursor c = db.query(true, "TABLE_TRANSACTION_SUMMARY", null,
					criteria, new String[] { String.valueOf(portfolio) }, null,
					null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String symbol = c.getString(c.getColumnIndex("symbol"));
					float shares = c.getFloat(c.getColumnIndex("shares"));
					float cost = c.getFloat(c.getColumnIndex("cost"));
					holdings.put(symbol, new PositionHold(shares, cost));
				}
				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.unlock();
		}
		return holdings;
	}

	/**
	 * Keeps running totals. Type 0 adds shares and adds price times shares plus fee to cost. Type
	 * 1 subtracts shares, takes price times shares off cost and adds the fee. Type 2 takes money
	 * off cost and adds the fee. Other types are ignored. Example: buying 10 at 5 with fee 1 gives
	 * 10 shares and cost 51. Then selling 4 at 8 with fee 1 gives 6 shares and cost 51 - 32 + 1 =
	 * 20.
	 */
	private static PositionHold computePosition(List<TransactionV2> txs) {
		float shares = 0, cost = 0;
		for (TransactionV2 tx : txs) {
			if (tx.getType() == 0) {
				// buy
				shares += tx.getShares();
				cost += tx.getFee() + tx.getAvgPrice() * tx.getShares();
			} else if (tx.getType() == 1) {
				// sell
				shares -= tx.getShares();
				cost -= tx.getAvgPrice() * tx.getShares();
				cost += tx.getFee();
			} else if (tx.getType() == 2) {
				// cash received lowers the cost
				cost -= tx.getMoney();
				cost += tx.getFee();
			}
		}
		return new PositionHold(shares, cost);
	}

	/**
	 * Returns the pair's transactions newest first, with the row ids that updateTransaction and
	 * deleteTransaction need. Every path returns the list, so on error it comes back empty or
	 * partly filled, never null.
	 */
	public final ArrayList<TransactionV2> getTransactions(String portfolio,
			String symbol) {
		ArrayList<TransactionV2> rst = new ArrayList<TransactionV2>();
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			String criteria = "portfolio=? and symbol=?";
			Cursor c = db.query(true, "TABLE_TRANSACTION", null, criteria,
					new String[] { String.valueOf(portfolio),
							String.valueOf(symbol) }, null, null,
					"tDate desc, cDate desc", null);
			if (c == null) {
				return rst;
			}

			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				float shares = c.getFloat(c.getColumnIndex("shares"));
				float fee = c.getFloat(c.getColumnIndex("fee"));
				float avg_price = c.getFloat(c.getColumnIndex("price"));
				float money = c.getFloat(c.getColumnIndex("money"));
				long date = c.getLong(c.getColumnIndex("tDate"));
				int type = c.getInt(c.getColumnIndex("type"));
				TransactionV2 tx = new TransactionV2();
				tx.setId(id);
				tx.setShares(shares);
				tx.setAvgPrice(avg_price);
				tx.setDate(date);
				tx.setFee(fee);
				tx.setType(type);
				tx.setMoney(money);
				rst.add(tx);
			}
			c.close();
			return rst;
		} catch (Exception e) {
			return rst;
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.unlock();
		}
	}

	public final boolean moveSymbolTransactions(String fromPortfolio,
			String toPortfolio, String symbol) {
		SQLiteDatabase db = null;
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("portfolio", toPortfolio);
			db.update("TABLE_TRANSACTION", values, "portfolio=? and symbol=?",
					new String[] { String.valueOf(fromPortfolio),
							String.valueOf(symbol) });
			// Both summaries are rebuilt after the update. When the two names differ, the source
			// ends with no summary row and the target covers the moved rows plus any it already
			// had.
			refreshSummary(db, fromPortfolio, symbol);
			refreshSummary(db, toPortfolio, symbol);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	/**
	 * Looks up cached info by the upper-cased symbol. An entry older than 30 days (2,592,000,000
	 * ms) counts as expired, is deleted and is treated as absent. Returns null if nothing is
	 * cached, the entry has expired, or the query fails.
	 */
	public final SymbolInfo getSymbolInfo(String symbol) {
		SQLiteDatabase db = null;
		writeLock.lock();
		String basicInfo = null;
		long lastUpdated = 0;
		try {
			db = dbHelper.getWritableDatabase();
			symbol = symbol.toUpperCase();
			boolean expired = false;
			Cursor c = db.query(true, "TABLE_SYMBOL_BASIC_INFO", new String[] {
					"symbol", "info", "lastUpdated" }, "symbol=?",
					new String[] { symbol }, null, null, null, null);
			if (c != null) {
				// Only the first matching row is read, even if several exist for the symbol.
				if (c.moveToFirst()) {
					basicInfo = c.getString(c.getColumnIndex("info"));
					lastUpdated = c.getLong(c.getColumnIndex("lastUpdated"));
					if (System.currentTimeMillis() - lastUpdated > 30L * 24L
							* 60L * 60L * 1000L) {
						expired = true;
						basicInfo = null;
					}
				}
				c.close();
			}
			// The expired row is deleted without a database transaction, within the same locked
			// call as the read.
			if (expired) {
				db.delete("TABLE_SYMBOL_BASIC_INFO", "symbol=?",
						new String[] { symbol });
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.unlock();
		}

		return basicInfo == null ? null : new SymbolInfo(basicInfo, lastUpdated);
	}

	/**
	 * Holds cached info text and the time it was stored. lastUpdated is package-private, so code
	 * outside this package can read only info.
	 */
	public static final class SymbolInfo {
		public String info;
		long lastUpdated;

		public SymbolInfo(String basicInfo, long lastUpdated) {
			this.info = basicInfo;
			this.lastUpdated = lastUpdated;
		}
	}

	/**
	 * Returns every transaction row with its portfolio and symbol but without row ids, in no set
	 * order, in the form importTransactions accepts. Unlike getTransactions, it returns null on
	 * error.
	 */
	public final ArrayList<RawTransaction> getAllTransactions() {
		ArrayList<RawTransaction> rst = new ArrayList<RawTransaction>();
		writeLock.lock();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();

			Cursor c = db.rawQuery("select * from TABLE_TRANSACTION",
					new String[] {});
			if (c == null) {
				return rst;
			}

			while (c.moveToNext()) {
				String portfolio = c.getString(c.getColumnIndex("portfolio"));
				String symbol = c.getString(c.getColumnIndex("symbol"));
				float shares = c.getFloat(c.getColumnIndex("shares"));
				float fee = c.getFloat(c.getColumnIndex("fee"));
				float avg_price = c.getFloat(c.getColumnIndex("price"));
				float money = c.getFloat(c.getColumnIndex("money"));
				long date = c.getLong(c.getColumnIndex("tDate"));
				int type = c.getInt(c.getColumnIndex("type"));
				RawTransaction tx = new RawTransaction();
				tx.setPortfolio(portfolio);
				tx.setSymbol(symbol);
				tx.setShares(shares);
				tx.setAvgPrice(avg_price);
				tx.setDate(date);
				tx.setFee(fee);
				tx.setType(type);
				tx.setMoney(money);
				rst.add(tx);
			}
			c.close();
			return rst;
		} catch (Exception e) {
			return null;
		} finally {
			if (db != null) {
				db.close();
			}
			writeLock.unlock();
		}
	}

	public final boolean importTransactions(List<RawTransaction> rawTransactions) {
		SQLiteDatabase db = null;
		// Clear all transactions
		clearAll();

		// Import raw transactions
		writeLock.lock();
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// Save all transactions
			HashSet<List<String>> portfolioSymbols = new HashSet<List<String>>();
			for (int i = 0; i < rawTransactions.size(); i++) {
				RawTransaction tx = rawTransactions.get(i);
				String portfolio = tx.getPortfolio();
				String symbol = tx.getSymbol();
				portfolioSymbols.add(Arrays.asList(portfolio, symbol));

				ContentValues cv = new ContentValues();
				cv.put("portfolio", portfolio);
				cv.put("symbol", symbol);
				cv.put("type", tx.getType());
				cv.put("shares", tx.getShares());
				cv.put("price", tx.getAvgPrice());
				cv.put("fee", tx.getFee());
				cv.put("money", tx.getMoney());
				long tDate = tx.getDate();
				// As in insertTransactions, a missing date of zero or less becomes the current
				// time.
				if (tDate <= 0) {
					tDate = System.currentTimeMillis();
				}
				cv.put("tDate", tDate);
				db.insert("TABLE_TRANSACTION", null, cv);
			}

			// Update holdings
			for (List<String> portfolioSymbol : portfolioSymbols) {
				String portfolio = portfolioSymbol.get(0);
				String symbol = portfolioSymbol.get(1);
				refreshSummary(db, portfolio, symbol);
			}

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			writeLock.unlock();
		}
	}

	/**
	 * Opens SmartStock_Default_DB at schema version 2. onUpgrade drops and recreates all three
	 * tables, so every stored transaction and cached info row is lost on upgrade.
	 */
	public static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "SmartStock_Default_DB", null/* factory */, 2);
		}

		// Called only once, first time when the DB is created.
		@Override
		public final void onCreate(SQLiteDatabase sqLiteDatabase) {
			// SQLite fills cDate with the insert time. It breaks ties between rows with equal
			// tDate in the newest-first ordering.
			sqLiteDatabase
					.execSQL("create table IF NOT EXISTS TABLE_TRANSACTION ("
							+ "_id integer primary key autoincrement, "
							+ "portfolio text not null, "
							+ "symbol text not null, "
							+ "type integer, "
							+ "price real, "
							+ "shares real, "
							+ "fee real, "
							+ "money real, "
							+ "tDate long, "
							+ "cDate DATETIME DEFAULT CURRENT_TIMESTAMP);");

			sqLiteDatabase
					.execSQL("create table IF NOT EXISTS TABLE_TRANSACTION_SUMMARY ("
							+ "_id integer primary key autoincrement, "
							+ "portfolio text not null, "
							+ "symbol text not null, "
							+ "shares real, "
							+ "cost real);");

			sqLiteDatabase
					.execSQL("create table IF NOT EXISTS TABLE_SYMBOL_BASIC_INFO ("
							+ "_id integer primary key autoincrement, "
							+ "symbol text not null, "
							+ "info text, "
							+ "lastUpdated long);");
		}

		// Called when the stored DB is older than the current version
		@Override
		public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldV,
				int newV) {
			// Drop older table if existed
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TABLE_TRANSACTION");
			sqLiteDatabase
					.execSQL("DROP TABLE IF EXISTS TABLE_TRANSACTION_SUMMARY");
			sqLiteDatabase
					.execSQL("DROP TABLE IF EXISTS TABLE_SYMBOL_BASIC_INFO");

			// Create tables again
			onCreate(sqLiteDatabase);
		}
	}
}
