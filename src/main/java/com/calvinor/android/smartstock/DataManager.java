/*
 * Holds portfolios, alarms and notes in memory and loads each one lazily from the stock_data
 * preferences. Each is stored as Jackson JSON passed through EncodingUtils.encode. When the stored
 * version is 0 or missing, the constructor runs a one-time migration. It moves legacy serialized
 * portfolios, notes and alarms into stock_data, moves position transactions into the transaction
 * store, and starts a thread that rewrites older backup files as V3 exports. readImportFile and
 * exportBackup read and write backup files, and buildExportJson is shared with the upload task.
 * Importers assign the fields directly and then call the matching save method.
 */
package com.calvinor.android.smartstock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.utils.EncodingUtils;
import com.calvinor.android.common.utils.SerializationUtils;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.Alarms;
import com.calvinor.android.smartstock.model.ExportedData;
import com.calvinor.android.smartstock.model.Notes;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.RawTransaction;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.Transaction;
import com.calvinor.android.smartstock.utils.BackupFiles;
import com.calvinor.android.smartstock.utils.TransactionStore;
import com.calvinor.android.smartstockcn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DataManager {
	/**
	 * Cached alarms keyed by symbol; null until getAlarms or an import fills it, and saveAlarms
	 * writes nothing while it is null.
	 */
	Alarms alarms;
	/**
	 * Cached notes keyed by symbol; null until getNotes or an import fills it, and saveNotes
	 * writes nothing while it is null.
	 */
	Notes notes;
    /**
     * Cached portfolio list; null until getPortfolios or an import fills it.
     */
    ArrayList<PortfolioV2> portfolios;
    
    /**
     * Position of the backup file chosen in the import dialog. SelectedIndexListener sets it and
     * ImportClickListener reads it, skipping the import when it is negative.
     */
    public int selectedIndex = 0;    
    public SharedPreferences stockPrefs;
    public Application application;
    /**
     * Transactions are kept in this store rather than in the preference JSON, and buildExportJson
     * reads them from here when it is given none.
     */
    public TransactionStore transactionStore;
    
    @SuppressWarnings("unchecked")
	public DataManager(Application application) {
    	this.application = application;
        
        transactionStore = new TransactionStore(application);
        stockPrefs = application.getSharedPreferences("stock_data", Context.MODE_PRIVATE);
        // defaultPrefs must be set before the migration below, because migrateLegacyPortfolios
        // reads the old portfolio keys from it.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        
        // A missing version reads as 0, so a fresh install also runs the migration; it finds
        // nothing to move and only records version 1.
        final int version = stockPrefs.getInt("version", 0);
        if(version <= 0) {	// importing    
        	try {
	            // portfolios
	            migrateLegacyPortfolios();
	            
	            // notes
	            SharedPreferences notePrefs = this.application.getSharedPreferences("notes", Context.MODE_PRIVATE);
	            // Legacy notes were stored in the SerializationUtils format. A failed decode
	            // leaves newNotes null, so nothing is written, but the old file is still cleared
	            // below.
	            String notesJson = notePrefs.getString("notes", null);
	            Object newNotes = null;
	            if(notesJson != null) {
	            	try {
	            		newNotes = SerializationUtils.deserialize(notesJson);
	            	} catch(Exception e) {
	            	}	            	            	
	            }
	            
	            if(newNotes != null) {
	            	Editor stockEditor = stockPrefs.edit();
	            	// Re-encodes the notes as Jackson JSON through EncodingUtils, the form
	            	// getNotes decodes.
	            	byte[] jsonBuffer = Application.objectMapper.writeValueAsString(newNotes).getBytes("UTF-8");
	            	stockEditor.putString("notes", EncodingUtils.encode(jsonBuffer));
	            	PrefsEditorUtils.commit(stockEditor);
	            }	       
	            // The legacy notes file is emptied whether or not conversion worked, so this step
	            // is not repeated on a later start.
	            Editor notesEditor = notePrefs.edit();
	            notesEditor.clear();
	            PrefsEditorUtils.commit(notesEditor);
	            
	            // alarms
	            SharedPreferences alarmsPrefs = this.application.getSharedPreferences("alarms", Context.MODE_PRIVATE);
	            // Alarms go through the same steps as notes: decode the legacy value, re-encode it
	            // into stock_data, then clear the old file.
	            String alarmsJson = alarmsPrefs.getString("alarms", null);
	            Object newAlarms = null;
	            if(alarmsJson != null) {
	            	try {
	            		newAlarms = SerializationUtils.deserialize(alarmsJson);
	            	} catch(Exception e) {
	            	}	            	
	            }	
	            
	            if(newAlarms != null) {
	            	Editor stockEditor = stockPrefs.edit();
	            	byte[] jsonBuffer = Application.objectMapper.writeValueAsString(newAlarms).getBytes("UTF-8");
	            	stockEditor.putString("alarms", EncodingUtils.encode(jsonBuffer));
	            	PrefsEditorUtils.commit(stockEditor);
	            }
	            Editor alarmsEditor = alarmsPrefs.edit();
	            alarmsEditor.clear();
	            PrefsEditorUtils.commit(alarmsEditor);
        	} catch(Exception e) {
        		// Any exception ends the constructor before the version is written and before the
        		// backup thread starts, so the whole migration is retried on the next
        		// construction.
        		return;
        	}
        	
        	// to export backup from old version
            new Thread(new Runnable() {
                public final void run() {
                	// backup files
                    File backupDir = null;
                    try {
                    	backupDir = BackupFiles.getBackupDir(application);
                    } catch(Exception e) {                    	
                    }
                    if(backupDir != null && backupDir.canWrite()) {	
                    	// Lists only P_ or ALL_ files whose names lack V3, so files this thread
                    	// has already written as V3 are not picked up again.
                    	File[] files = backupDir.listFiles(new LegacyBackupFilter(DataManager.this));
                    	if(files != null && files.length != 0) {
                    		for(File file : files) {
                    			ImportResult importResult = readImportFile(file);
                    			if(importResult.valid) {
                    				// Each valid legacy file is re-exported under a new name: for
                    				// example "P_V2_x" becomes "ALL_V2_x" and then "ALL_V3_x".
                    				// exportBackup appends "_1" if that name is taken.
                    				exportBackup(
                    						importResult.portfolios, 
                    						importResult.alarms, 
                    						importResult.notes, 
                    						importResult.transactions,
                    						file.getName().replace("P_", "ALL_").replace("V2", "V3"));	
                    			}
                    			// The source file is removed after each attempt, valid or not, so
                    			// none is converted twice.
                    			file.delete();
                    		}
                    	}
                    }            	
                }                
            }).start();
            
            // Recording version 1 keeps this migration from running again.
            Editor editor = stockPrefs.edit();
	        editor.putInt("version", 1);
	        PrefsEditorUtils.commit(editor);            
        } 
    }
    /**
     * Default shared preferences, where the legacy portfolioV2 list is kept.
     */
    SharedPreferences defaultPrefs;

    /**
     * Empties the cached alarms and persists the result. If alarms were never loaded the field is
     * null, saveAlarms writes nothing, and the stored alarms stay as they were.
     */
    public final void clearAlarms() {
        if(alarms != null) {
            alarms.clear();
        }
        saveAlarms();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final boolean hasAlarm(String symbol) {
        HashSet<Alarm> alarmSet = getAlarms().get(symbol);
        return alarmSet != null && alarmSet.size() > 0;
    }

	@SuppressWarnings("unchecked")
	public final Alarms getAlarms() {
        Alarms localAlarms;
        
        if(alarms == null) {
        	// saved
        	String json = stockPrefs.getString("alarms", null);
        	if(json != null) {
	    		try {
	    			byte[] jsonBuffer = EncodingUtils.decode(json.getBytes("utf-8"));
                    alarms = Application.objectMapper.readValue(new String(jsonBuffer, "utf-8"), new TypeReference<Alarms>() {});
	            } catch (Exception e) {
	            }
        	}
        	
        	localAlarms = alarms;
            if(alarms == null) {
            	alarms = new Alarms();
            	localAlarms = alarms;
            }            
        } else {
        	localAlarms = alarms;
        }
               
        return localAlarms;        
    }
	
	/**
	 * Before writing, drops alarms whose symbol is no longer in application.collectSymbols(). For
	 * example, keys 600000 and 300750 with only 600000 collected leave just 600000. A failure
	 * while pruning is ignored; a serialization failure returns without committing, so the stored
	 * value is unchanged.
	 */
	public final void saveAlarms() {
		if(alarms != null) {
			Editor edit  = stockPrefs.edit();
			if(alarms != null) {
				try {
					List<String> symbols = application.collectSymbols();
					// Entries are removed through the iterator so the key set can change while it
					// is being walked.
					Iterator<String> iterator = alarms.keySet().iterator();
					while(iterator.hasNext()) {
						final String symbol = iterator.next();
						if(!symbols.contains(symbol)) {
							iterator.remove();
						}
					}
				} catch(Exception e) {}
			}
			try {	
				byte[] jsonBuffer = Application.objectMapper.writeValueAsString(alarms).getBytes("utf-8");
				edit.putString("alarms", EncodingUtils.encode(jsonBuffer));					
			} catch (IOException e) {
				return;
			}
			PrefsEditorUtils.commit(edit);
		}
	}
    
    @SuppressWarnings("unchecked")
	public final Notes getNotes() {
    	Notes localNotes;
    	
        if(notes == null) {        	
        	// saved
        	String json = stockPrefs.getString("notes", null);
        	if(json != null) {
	    		try {
	    			byte[] jsonBuffer = EncodingUtils.decode(json.getBytes("utf-8"));
                    notes = Application.objectMapper.readValue(new String(jsonBuffer, "utf-8"), new TypeReference<Notes>() {});
	            } catch (Exception e) {
	            }
        	}        	
        	
        	localNotes = notes;
            if(notes == null) {
            	notes = new Notes();
            	localNotes = notes;
            } 
        } else {
        	localNotes = notes;
        }
        
        return localNotes;
    }
    
    /**
     * Prunes notes for symbols no longer collected and then writes the rest. Unlike saveAlarms, an
     * exception from collectSymbols here reaches the caller, because that call sits outside the
     * try.
     */
    public final void saveNotes() {
        if(notes != null) {
        	if(notes != null) {
        		List<String> symbols = application.collectSymbols();
				try {
					Iterator iterator = notes.keySet().iterator();
					while(iterator.hasNext()) {
						final String symbol = (String)iterator.next();
						if(!symbols.contains(symbol)) {
							iterator.remove();
						}
					}
				} catch(Exception e) {}
			}
        	
        	Editor edit = stockPrefs.edit();
        	try {
	        	byte[] jsonBuffer = Application.objectMapper.writeValueAsString(notes).getBytes("utf-8");
				edit.putString("notes", EncodingUtils.encode(jsonBuffer));
			} catch (IOException e) {
				return;
			}
        	PrefsEditorUtils.commit(edit);
        }
    }    
    

    @SuppressWarnings("unchecked")
	public final ArrayList<PortfolioV2> getPortfolios() {
    	ArrayList<PortfolioV2> localPortfolios;
    	
        if(portfolios != null) {
        	localPortfolios = portfolios;
        } else {
        	// saved
        	String json = stockPrefs.getString("portfolios", null);
        	if(json != null) {
	    		try {
	    			byte[] jsonBuffer = EncodingUtils.decode(json.getBytes("utf-8"));

	    			portfolios =
	    				Application.objectMapper.readValue(new String(jsonBuffer, "utf-8"), 
	    						new TypeReference<ArrayList<PortfolioV2>>() {});
	            } catch (Exception e) {
	            }
        	}
        	
            if(portfolios == null) {
            	portfolios = new ArrayList<PortfolioV2>();
            	
            	List<SN> symbols = application.symbolRepository.getSampleSymbols();
            	PortfolioV2 portfolio = new PortfolioV2();
            	portfolio.setVersion(1);
            	portfolio.setName(application.getResources().getString(R.string.default_group_name));
            	for(SN sn : symbols) {
                    // Each sample symbol becomes a position with no transactions.
                    PositionV2 position = new PositionV2(sn.getSymbol(), sn.getName());
                    portfolio.getPositions().add(position);
                }
                portfolio.reorder();
                portfolios.add(portfolio);

            	if(json == null) {
            		savePortfolios();
            	}
            }	
            
            localPortfolios = portfolios;
        }
        
        return localPortfolios;
    }
    
    /**
     * The portfolios holding a position in symbol, in portfolio order.
     */
    public final List<PortfolioV2> findPortfoliosBySymbol(String symbol) {
        List<PortfolioV2> found = new ArrayList<PortfolioV2>();
        for (PortfolioV2 portfolio : getPortfolios()) {
            for (PositionV2 position : portfolio.getPositions()) {
                if (position.getSymbol().equals(symbol)) {
                    found.add(portfolio);
                    // The break means a portfolio is listed once even when several of its
                    // positions share the symbol.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Writes the cached list as encoded JSON. It does nothing when portfolios were never loaded,
     * and on a serialization failure it returns without committing.
     */
    public final void savePortfolios() {    	
        if(portfolios != null) {
	    	Editor edit = stockPrefs.edit();
	    	try {
	    		byte[] jsonBuffer = Application.objectMapper.writeValueAsString(portfolios).getBytes("utf-8");
				edit.putString("portfolios", EncodingUtils.encode(jsonBuffer));
			} catch (IOException e) {
				return;
			}	    	
	    	PrefsEditorUtils.commit(edit);
        }
    }
    
    /**
     * Migrate Legacy Portfolios to Portfolios
     * @throws JsonProcessingException 
     * @throws UnsupportedEncodingException 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void migrateLegacyPortfolios() throws UnsupportedEncodingException, JsonProcessingException {    	
    	String portfoliosV2Json = defaultPrefs.getString("portfoliosV2", null);
    	Object localPortfolios = null;
    	if(portfoliosV2Json != null) {
	    	try {
	    		localPortfolios = (ArrayList) SerializationUtils.deserialize(portfoliosV2Json);
	    	} catch(Exception e) {
	    	}
    	}
    	
    	Editor editor = defaultPrefs.edit();
    	editor.remove("portfoliosV2");
    	editor.remove("portfolios");
        PrefsEditorUtils.commit(editor);
        
    	if(localPortfolios != null) {
			// Both this package's PortfolioV2 and the legacy smartstockinter PortfolioV2 may
			// appear. Any with version 0 or below is reordered and marked version 1.
			if(localPortfolios instanceof List) {
				List tmp = (List)localPortfolios;
				for(int i = 0; i < tmp.size(); i++) {
					Object item = tmp.get(i);					
					if(item instanceof PortfolioV2) {
						PortfolioV2 pf = (PortfolioV2)item;
						if(pf.getVersion() <= 0) {
							pf.reorder();
							pf.setVersion(1);
						}
					} else if(item instanceof com.calvinor.android.smartstockinter.model.PortfolioV2) {
						com.calvinor.android.smartstockinter.model.PortfolioV2 pf = 
							(com.calvinor.android.smartstockinter.model.PortfolioV2)item;
						if(pf.getVersion() <= 0) {
							pf.reorder();
							pf.setVersion(1);
						}
					}
				}
			}
			
			// These three lists run in parallel: index i in each describes one transaction. For
			// example, portfolio "Main" with position A holding two transactions and position B
			// holding none gives ["Main"], ["A"] and A's first transaction.
			List<String> pfNames = new ArrayList<String>(); 
			List<String> posSymbols = new ArrayList<String>();
			List<Transaction> transactions = new ArrayList<Transaction>();
			if(localPortfolios instanceof List) {
				List tmp = (List)localPortfolios;
				for(int i = 0; i < tmp.size(); i++) {
					Object item = tmp.get(i);					
					if(item instanceof PortfolioV2) {
						PortfolioV2 pf = (PortfolioV2)item;
						for(PositionV2 pos : pf.getPositions()) {		
							if(pos.getTransactions() != null && pos.getTransactions().size() > 0) {
								Transaction transaction = pos.getTransactions().get(0);
								pfNames.add(pf.getName());
								posSymbols.add(pos.getSymbol());
								transactions.add(transaction);
								// Only the first transaction of each position is moved. Clearing
								// the list keeps transactions out of the portfolio JSON written
								// below.
								pos.setTransactions(null);
							}
						}						
					} else if(item instanceof com.calvinor.android.smartstockinter.model.PortfolioV2) {
						com.calvinor.android.smartstockinter.model.PortfolioV2 pf = 
							(com.calvinor.android.smartstockinter.model.PortfolioV2)item;
						for(com.calvinor.android.smartstockinter.model.PositionV2 pos : pf.getPositions()) {
							if(pos.getTransactions() != null && pos.getTransactions().size() > 0) {
								com.calvinor.android.smartstockinter.model.Transaction legacy = pos.getTransactions().get(0);
								pfNames.add(pf.getName());
								posSymbols.add(pos.getSymbol());
								
								// The legacy transaction is copied field by field into the current
								// Transaction model before it is stored.
								Transaction transaction = new Transaction();
								transaction.setAvgPrice(legacy.getAvgPrice());
								transaction.setCommission(legacy.getCommission());
								transaction.setDate(legacy.getDate());
								transaction.setFee(legacy.getFee());
								transaction.setNote(legacy.getNote());
								transaction.setShares(legacy.getShares());
								transaction.setPrice(legacy.getPrice());
								transaction.setTbd(legacy.getTbd());
								transaction.setType(legacy.getType());
								transaction.setTax(legacy.getTax());
								transaction.setOtherFee(legacy.getOtherFee());
								transactions.add(transaction);
								
								pos.setTransactions(null);
							}
						}
					}
				}
			}
			
			if(pfNames.size() > 0) {
				transactionStore.insertTransactions(pfNames, posSymbols, transactions);
			}
			
			Editor stockEditor = stockPrefs.edit();
        	// The list is serialized as it stands and may still hold legacy-class objects;
        	// getPortfolios later reads this JSON back as this package's PortfolioV2.
        	byte[] jsonBuffer = Application.objectMapper.writeValueAsString(localPortfolios).getBytes("UTF-8");
        	stockEditor.putString("portfolios", EncodingUtils.encode(jsonBuffer));
        	PrefsEditorUtils.commit(stockEditor);
    	}    	
    }
    
    /**
     * Result of readImportFile. message is set on every return; valid is true only when the data
     * decoded; version is filled only for V3 files; fields a format does not carry stay null.
     */
    final class ImportResult {
    	boolean valid;
    	List portfolios;
    	List<RawTransaction> transactions;
    	Object alarms;
    	Object notes;
    	int version;
    	String message;
    }
    
    @SuppressWarnings("unchecked")
	ImportResult readImportFile(File chosenFile) {
    	ImportResult initResult = new ImportResult();
    	Application app = application;    	
    	
    	String json;
		try {
			json = BackupFiles.readFile(chosenFile);
		} catch (IOException e) {			
			initResult.message = app.getString(R.string.import_error_io_exception);
			return initResult;
		} 		
		if(json == null) {	
			initResult.message = app.getString(R.string.import_error_decode);
			return initResult;
		}	
		
    	// check if is V3
    	String fileName = chosenFile.getName();
    	// Checked first so that ALL_ V3 files are not parsed as the legacy line format below.
    	if(fileName.startsWith("ALL_") && fileName.contains("V3")) {
    		ExportedData exportedData = null;
			try {
				byte[] jsonBuffer = EncodingUtils.decode(json.getBytes("utf-8"));  
				exportedData =
					Application.objectMapper.readValue(new String(jsonBuffer, "utf-8"), 
	    						new TypeReference<ExportedData>() {});				
			} catch (Exception e) {				
			}
			
			if(exportedData == null) {
				initResult.message = app.getString(R.string.import_error_decode);
				return initResult;
			}
			
			initResult.portfolios = exportedData.getPortfolios();
			initResult.transactions = exportedData.getTransactions();
			initResult.alarms = exportedData.getAlarms();
			initResult.notes = exportedData.getNotes();
			initResult.version = exportedData.getVersion();			
			initResult.message = app.getString(R.string.import_ok);
			initResult.valid = true;
			return initResult;
		}	
    		
		if(fileName.startsWith("P_")) {
        	List portfolios = null;
			try {
				portfolios = (ArrayList)SerializationUtils.deserialize(json);
			} catch(Exception e) {				
			}
			
			if(portfolios == null) {
				initResult.message = app.getString(R.string.import_error_decode);
				return initResult;
			}
			
			// P_ files carry only portfolios, so alarms, notes and transactions are left null.
			initResult.portfolios = portfolios;			
			initResult.message = app.getString(R.string.import_ok);
			initResult.valid = true;
			return initResult;
		}
        
        // one line each: portfolios, alarms, notes and optionally transactions
    	String[] jsons = json.split("\n");
    	if(jsons.length < 3) {
    		initResult.message = app.getString(R.string.import_error_decode);
			return initResult;
    	}    	
    	
    	json = jsons[0];
    	List portfolios = null;
    	try {
    		portfolios = (ArrayList)SerializationUtils.deserialize(json);
    	} catch(Exception e) {    		
    	}
    	
    	json = jsons[1];
    	Object alarms = null;
    	try {
    		alarms = SerializationUtils.deserialize(json);
    	} catch(Exception e) {    		
    	}	
    	
    	json = jsons[2];
    	Object notes = null;
    	try {
    		notes = SerializationUtils.deserialize(json);
    	} catch(Exception e) {  
    	}            	
    	
    	List<RawTransaction> transactions = null;
    	// A fourth line that fails to decode leaves transactions null without failing the import.
    	if(jsons.length > 3) {	
        	json = jsons[3];
        	try {
        		byte[] jsonBuffer = EncodingUtils.decode(json.getBytes("utf-8"));  
        		transactions =
					Application.objectMapper.readValue(new String(jsonBuffer, "utf-8"), 
		    						new TypeReference<List<RawTransaction>>() {});
        	} catch(Exception e) {    		
        	}
    	}     	
    	
    	// The import is valid only when the first three lines all decode.
    	if(portfolios == null || alarms == null || notes == null) {
    		initResult.message = app.getString(R.string.import_error_decode);
			return initResult;
    	}    	   	
    	
    	initResult.portfolios = portfolios;
    	initResult.transactions = transactions;
    	initResult.alarms = alarms; 
    	initResult.notes = notes;
    	initResult.message = app.getString(R.string.import_ok);
    	initResult.valid = true;
		return initResult;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	String buildExportJson(Object localPortfolios, Object localAlarms, Object localNotes, List transactions) {
        Map bundle = new HashMap();
        bundle.put("version", 1);
        bundle.put("time", System.currentTimeMillis());
        bundle.put("portfolios", localPortfolios);        
        bundle.put("alarms", localAlarms);
        bundle.put("notes", localNotes);       
        String json = null;
        
        try {	           	
        	if(transactions == null) {
	        	List<RawTransaction> ts = transactionStore.getAllTransactions();	        	
	        	bundle.put("transactions", ts);
        	} else {
        		bundle.put("transactions", transactions);
        	}     
        	json = Application.objectMapper.writeValueAsString(bundle);            
        } catch(Exception e) {
        }
        
        return json;
    }
    
    @SuppressWarnings("rawtypes")
	String exportBackup(Object portfolios, Object alarms, Object notes, List transactions, String fileName) {
        String message = "";
        Application app = application;
        int code = 0;
        
        // backup files
        File backupDir = null;
        try {
        	backupDir = BackupFiles.getBackupDir(app);
        } catch(Exception e) {        	
        }
        if(backupDir == null || !backupDir.canWrite()) {
            message = app.getString(R.string.export_error_file_not_available);
            return message;
        }        
    	
    	// file name
        if(fileName == null) {
        	String fileTime = new SimpleDateFormat("yyyyMMdd_HHmmss")
            	.format(new Date());
        	fileName = "ALL_V3_" + fileTime;
        }        
    	File chosenFile = new File(backupDir, fileName);
    	// Existing names are never overwritten; "_1" is appended until a free name is found, so X
    	// becomes X_1 and then X_1_1.
    	while(chosenFile.exists()) {
    		fileName = fileName + "_1";
    		chosenFile = new File(backupDir, fileName);
    	}
    	
        String json = buildExportJson(portfolios, alarms, notes, transactions);        
        if(json == null) {
            message = app.getString(R.string.export_error_encode);
            return message;        
        }
        
        PrintStream outputStream = null;
        try {
            if (json != null) {
                outputStream = new PrintStream(new FileOutputStream(chosenFile));
                outputStream.print(EncodingUtils.encode(json.getBytes("utf-8")));
                // PrintStream swallows I/O errors, so checkError is the only way a failed write
                // shows up here.
                code = outputStream.checkError() ? 1 : 0;
            }
        } catch (Exception e) {
        	code = 1;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();                    
                } catch(Exception e) {                	
                }                
            }            
        }
        if(code != 0) {
        	message = app.getString(R.string.export_error_io_exception);
        } else {
        	// On success the message includes the package name and the final file name, including
        	// any "_1" suffixes.
        	message = String.format(
                app.getString(R.string.export_ok_to), 
                app.getPackageName(),  
                fileName
            );
        }

        return message;    	
    }

	/**
	 * Builds and shows a one-button alert at once. Callers post it through a Handler so it runs on
	 * the UI thread that owns the context.
	 */
	public static void showMessage(Context context, String msg) {
        AlertDialog alertDialog = (
        	new AlertDialog.Builder(context)
        ).setMessage(msg).setPositiveButton(context.getString(R.string.ok), null).show();
    }
}
