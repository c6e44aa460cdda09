/*
 * Lets the user choose an import file and an export file, whose paths are kept in the "swipe"
 * preferences as dir_name_clip and dir_name2_clip, and copies memo text between that file and the
 * "data" column of "mytable". ImportTask deletes the stored texts and inserts one row for each
 * line of the chosen UTF-8 file. ExportTask writes each row's text, oldest _id first, one per
 * line. Both tasks share the static database handle and the helper, and the importing and
 * exporting flags stop a second run of the same kind while one is in progress. The done button
 * restarts the board and layer services and closes the screen.
 */
package jp.gartenia.android.swipe_plus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.LayoutRipple;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Screen for importing memos from a text file into the memo store's "mytable" and exporting them
 * back, one entry per line.
 */
public class ImportActivity extends Activity {
	private SharedPreferences prefs = null;
	final Context activity = this;

    // DB用
    static SQLiteDatabase database;
    /**
     * Static, so the handle is shared by every instance and both tasks; each step opens it, uses
     * it and closes it again.
     */
    MemoDbHelper dbHelper ;

	TextView dirNameText;
	Button chooseDirButton;
	LayoutRipple doneButton;
	LayoutRipple importButton;

	/**
	 * Set in onPreExecute on the UI thread and cleared in the done callbacks, so a tap while a
	 * task is running does nothing.
	 */
	boolean importing = false;
	boolean exporting = false;
	/**
	 * Texts read from the table before an import; each one is then deleted by value.
	 */
	ArrayList<String> memoTexts;
	String memoText = null;
	FilePickerDialog clipFileDialog;
	int counter = 0;
	/**
	 * Reset to true at the start of each run and set false only on an IOException (or, for export,
	 * a PrintWriter error); the done callback reads it to choose the toast.
	 */
	boolean importOk = true;
	boolean exportOk = true;

	EditText exportDirEdit;
	Button chooseExportDirButton;
	LayoutRipple exportButton;
	FilePickerDialog exportFileDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_activity);
		prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

		importButton = (LayoutRipple) findViewById(R.id.button1);
		chooseDirButton = (Button) findViewById(R.id.choose_dir);
		dirNameText = (TextView) findViewById(R.id.dir_name);
        importButton.setRippleSpeed(120);
        exportButton = (LayoutRipple) findViewById(R.id.button2);
		chooseExportDirButton = (Button) findViewById(R.id.choose_dir2);
		exportDirEdit = (EditText) findViewById(R.id.dir_name2);
        exportButton.setRippleSpeed(120);
        doneButton = (LayoutRipple) findViewById(R.id.button_bottom);
        doneButton.setRippleSpeed(120);

		// Both fields start from the saved paths, which by default are the same Clipboard.txt
		// file.
		dirNameText.setText(prefs.getString("dir_name_clip", ""));
		exportDirEdit.setText(prefs.getString("dir_name2_clip", ""));

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					SharedPreferences.Editor editor = prefs
							.edit();
					// hyoujityuu is set to 7 before BoardService2 starts; LayerService2 is
					// restarted only when clip_notifi is on, and then the screen closes.
					editor.putInt("hyoujityuu", 7);
					editor.apply();
				} catch (Exception e) {
					e.getStackTrace();
				}
				Intent boardIntent = new Intent(getApplicationContext(),
						BoardService2.class);
				startService(boardIntent);

                // クリップボードがモニタ状態ならレイヤー再起動
                if (prefs.getBoolean("clip_notifi", true)) {
                    Intent serviceIntent = new Intent(
                            getApplicationContext(),
                            LayerService2.class);
                    startService(serviceIntent);
                }

				finish();
			}
		});

		// ファイル選択のカスタマイズ1
		File mPath = new File("" + Environment.getExternalStorageDirectory());
		// Single-file picker with no extension filter, rooted at the external storage directory.
		DialogProperties p = new DialogProperties();
		p.selection_mode = DialogConfigs.SINGLE_MODE;
		p.selection_type = DialogConfigs.FILE_SELECT;
		p.root = mPath;
		p.error_dir = new File("/sdcard");
		p.extensions = null;
		clipFileDialog = new FilePickerDialog(this, p);
		clipFileDialog.setTitle(getString(R.string.te10611));
		// The first selected path becomes the import source and is saved at once; an empty
		// selection throws at files[0] and shows the toast instead.
		clipFileDialog.setDialogSelectionListener(new DialogSelectionListener() {
							   @Override
							   public void onSelectedFilePaths(String[] files) {
								   try {
									   Log.v("log_check", files[0]);
									   dirNameText
											   .setText(files[0]);

									   // アクセス出来た場合はフォルダ名を保存
									   SharedPreferences.Editor editor = prefs
											   .edit();
									   editor.putString("dir_name_clip", files[0]);
									   editor.apply();
								   } catch (Exception e) {
									   Toast toa = Toast
											   .makeText(
													   ImportActivity.this,
													   getString(R.string.te10711),
													   Toast.LENGTH_SHORT);
									   toa.show();
								   }
							   }
					   }
		);
		// ディレクトリ選択ボタンを押した時
		chooseDirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clipFileDialog.show();
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while an import is still running.
				if (!importing) {
					new ImportTask(ImportActivity.this)
					.execute("Test");
				}
			}
		});

		// ファイル選択のカスタマイズ2
		File mPath2 = new File("" + Environment.getExternalStorageDirectory());
		DialogProperties p2 = new DialogProperties();
		p2.selection_mode = DialogConfigs.SINGLE_MODE;
		p2.selection_type = DialogConfigs.FILE_SELECT;
		p2.root = mPath2;
		p2.error_dir = new File("/sdcard");
		p2.extensions = null;
		exportFileDialog = new FilePickerDialog(this, p);
		exportFileDialog.setTitle(getString(R.string.te10611));
		// Same handling as the import picker, but the path goes into the editable export field and
		// dir_name2_clip.
		exportFileDialog.setDialogSelectionListener(new DialogSelectionListener() {
						@Override
						public void onSelectedFilePaths(String[] files) {
							try {
								Log.v("log_check", files[0]);
								exportDirEdit
										.setText(files[0]);
								// アクセス出来た場合はフォルダ名を保存
								SharedPreferences.Editor editor = prefs
										.edit();
								editor.putString("dir_name2_clip", files[0]);
								editor.apply();
							} catch (Exception e) {
								Toast toa = Toast
										.makeText(
												ImportActivity.this,
												getString(R.string.te10711),
												Toast.LENGTH_SHORT);
								toa.show();
							}
						}
					}
		);

        chooseExportDirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exportFileDialog.show();
			}
		});

        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (!exporting) {
            		try {
						// runExport reads its path from prefs, not from the field, so a typed path
						// is saved first. An empty field only shows a toast, leaves the last saved
						// path in place, and the export still runs with it.
						if (exportDirEdit.getText().toString().length() > 0) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("dir_name2_clip", exportDirEdit.getText()
									.toString());
							editor.apply();
						} else {
							Toast toa = Toast.makeText(ImportActivity.this,
									getString(R.string.te10711), Toast.LENGTH_SHORT);
							toa.show();
						}
            		} catch (Exception e) {
            			e.getStackTrace();
            		}
                    new ExportTask(ImportActivity.this)
                    	.execute("Test");
                }
            }
        });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences.Editor editor = prefs.edit();
		// Set true when the screen resumes and false in onStop, so it is true only while this
		// screen is visible; FullscreenActivity seeds it false.
		editor.putBoolean("import_activity_kidoutyuu", true);
		editor.apply();
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("import_activity_kidoutyuu", false);
		editor.apply();
	}

	/**
	 * Runs the import on a background thread; the file and database work happen in doInBackground,
	 * and the flag and toast updates happen on the UI thread.
	 */
	public class ImportTask extends AsyncTask<String, Integer, String> {
		private ImportActivity activity;

		public ImportTask(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			return runImport(params);
		}

		@Override
		protected void onPreExecute() {
			importOk = true;
			importing = true;
		}

		/**
		 * The input file is opened before the table is touched, so a missing path throws
		 * FileNotFoundException and no rows are deleted. After that, each stored text is read and
		 * deleted by value, and each line of the file becomes a new row with data2 set to 0.
		 */
		protected String runImport(String... params) {
			try {
		        BufferedInputStream in = new BufferedInputStream(
		                new FileInputStream(prefs.getString("dir_name_clip", "")));
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

				dbHelper = new MemoDbHelper(getApplicationContext());
				database = dbHelper.getReadableDatabase();
				memoTexts = new ArrayList<String>();
				Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2"},
						null, null, null, null, "_id DESC");

				if (cursor.moveToFirst()) {
					// Rows come newest _id first; order does not matter here since every text read
					// is deleted below.
					for (int i = 0; i < cursor.getCount(); i++){
						memoText = cursor.getString(cursor.getColumnIndex("data"));
						memoTexts.add(memoText);
						cursor.moveToNext();
					}
				}
				cursor.close();
				database.close();

				if (memoTexts.size() > 0) {
					for (int i=0;i<memoTexts.size();i++) {
						// 既存のデータを削除
						database = dbHelper.getWritableDatabase();
						// Single quotes are doubled to keep the text a valid SQL literal, so it's
						// becomes it''s; one statement removes all rows holding that text,
						// duplicates included.
						String SQL = "delete from mytable where(data='"+ memoTexts.get(i).replaceAll("'", "''")+"');";
						database.execSQL(SQL);
						database.close();
					}
				}

				String line;
		        // Lines are inserted in file order, so the first line gets the lowest new _id and
		        // a later export, which writes in ascending _id order, keeps that order. An
		        // IOException part way through leaves the deletions and the rows inserted so far.
		        while ((line = reader.readLine()) != null) {
		      		database = dbHelper.getWritableDatabase();

		      		// 新たに挿入
		    		ContentValues insertValues = new ContentValues();
		    		insertValues.put("data", line);
		    		insertValues.put("data2", 0);
		    		database.insert("mytable", null, insertValues);
		    		database.close();
		        }
		        reader.close();

		        in.close();

			} catch (IOException e) {
				importOk = false;
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			onImportDone(result);
		}

		/**
		 * Runs on the UI thread: clears the flag so the button works again, then shows the failure
		 * or success toast.
		 */
		protected void onImportDone(String result) {
			importing = false;
			if (!importOk) {
				Toast toa = Toast.makeText(ImportActivity.this,
						getString(R.string.te10811), Toast.LENGTH_SHORT);
				toa.show();
			}
			if (importOk) {
				Toast toa = Toast.makeText(ImportActivity.this,
						getString(R.string.te11011), Toast.LENGTH_SHORT);
				toa.show();
			}
		}

	}

	/**
	 * Runs the export on a background thread, with the same flag and toast handling as ImportTask.
	 */
	public class ExportTask extends AsyncTask<String, Integer, String> {
		private ImportActivity activity;

		public ExportTask(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			return runExport(params);
		}

		@Override
		protected void onPreExecute() {
			exportOk = true;
			exporting = true;
		}

		/**
		 * The output is opened first, which creates or truncates the file at dir_name2_clip; an
		 * empty or unwritable path throws FileNotFoundException and the table is never read.
		 */
		protected String runExport(String... params) {
			try {
		        BufferedOutputStream out = new BufferedOutputStream(
		                new FileOutputStream(prefs.getString("dir_name2_clip", "")));
		        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
						dbHelper = new MemoDbHelper(getApplicationContext());
						database = dbHelper.getReadableDatabase();
						Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2"},
								null, null, null, null, "_id DESC");

						// The query sorts by _id descending, so starting at the last row and
						// moving back writes the rows in ascending _id order, oldest first, each
						// ending with a newline.
						if (cursor.moveToLast()) {
							for (int i = 0; i < cursor.getCount(); i++){
								String line = cursor.getString(cursor.getColumnIndex("data"));
									try {
										writer.append(line + "\n");
									} catch (Exception e2) {
										e2.getStackTrace();
									}
								cursor.moveToPrevious();
							}
						}
						cursor.close();
						database.close();

		        writer.close();
		        out.close();
		        // PrintWriter does not throw on write errors; its error flag, read after closing,
		        // is how those failures reach exportOk.
		        if (writer.checkError()) {
		            exportOk = false;
		        }

			} catch (IOException e) {
				exportOk = false;
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			onExportDone(result);
		}

		protected void onExportDone(String result) {
			// Runs on the UI thread: clears the flag so the button works again, then shows the
			// failure or success toast.
			exporting = false;
			if (!exportOk) {
				Toast toa = Toast.makeText(ImportActivity.this,
						getString(R.string.te10911), Toast.LENGTH_SHORT);
				toa.show();
			}
			if (exportOk) {
				Toast toa = Toast.makeText(ImportActivity.this,
						getString(R.string.te11111), Toast.LENGTH_SHORT);
				toa.show();
			}
		}

	}
}
