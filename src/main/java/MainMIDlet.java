/*
 * Runs the game. The constructor creates the GameScreen, makes it current, then loads the
 * high-score table and builds recordText. Everything persistent lives in record store "XIEX".
 * Record 1 holds five score/time pairs, and record 2 holds eleven ints of game state, which are
 * read into and written from the canvas fields. When the store does not exist, saveSettings
 * creates both records from this class's defaults. destroyApp saves record 2 when saveOnExit is
 * set, and insertScore ranks canvas.score into the table and saves record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MainMIDlet extends MIDlet
{

	private Display display;

	private GameScreen canvas;



	/**
	 * Defaults that saveSettings writes into record 2 on first run. In this class they are read
	 * only there; during play the values are taken from the canvas fields.
	 */
	public boolean musicOn = true;
	public int lives = 3;
	public int stage = 1;
	public int bonus = 0;
	public int health = 60;
	public int gunLevel = 3;
	public int gunType = 1;
	public int bombs = 3;
	public int optionMode = 1;
	public int optionInterval = 8;
	public int homingShots = 1;
	public int spawnCount = 50;
	boolean saveOnExit = true;



	/**
	 * Parallel arrays sorted by descending score, with index 0 the best. Their length of 5 must
	 * match the fixed count of 5 used when writing the records.
	 */
	private int[] scores = new int[5];
	private String[] dates = new String[5];
	private long[] times = new long[5];

	/**
	 * One entry per slot, for example score 1200 in slot 0 gives "1.\t1200&\t--" followed by
	 * dates[0] and "&".
	 */
	public String recordText;

	public MainMIDlet() {
		this.display = Display.getDisplay(this);
		this.canvas = new GameScreen(this);
		this.display.setCurrent(this.canvas);

		refreshText();
	}
		/**
		 * Reloads record 1 from storage on every call, so the text reflects what is saved rather
		 * than unsaved changes to scores.
		 */
		public final void refreshText() {
			loadRecord(1);
			formatDates(this.times);
			this.recordText = "";
			for (int i = 0; i < this.scores.length; i++) {
				this.recordText = String.valueOf(this.recordText) + (i + 1) + ".\t" + this.scores[i] + "&\t--" + this.dates[i] + "&";
			}
		}

	protected void destroyApp(boolean unconditional){
		// Only record 2 is saved on exit; record 1 is already written by insertScore whenever the
		// table changes.
		if (this.saveOnExit) {
			saveRecord(2);
		}

        notifyDestroyed();
    }

	protected void pauseApp() {}

	protected void startApp() {}

	public final void exitApp() {
		// The canvas is stopped first, so its state is no longer changing when destroyApp saves
		// it.
		this.canvas.stop();
		destroyApp(true);
	}

	// Record 1 holds the high score table, record 2 the game settings.
	public final void loadRecord(int what) {
		RecordStore records = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		try {
			// Passing false means the store is not created here. A missing store raises
			// RecordStoreNotFoundException, which is handled by saveSettings below.
			records = RecordStore.openRecordStore("XIEX", false);
			// RMS record ids start at 1 in a new store, so the two addRecord calls in saveSettings
			// produce ids 1 and 2.
			byte[] buffer = records.getRecord(what);
			byteStream = new ByteArrayInputStream(buffer);
			dataStream = new DataInputStream(byteStream);
			// The read order must match saveRecord's write order exactly, or fields shift into
			// each other.
			if (what == 1)
				for (int i = 0; i < this.scores.length; i++) {
					this.scores[i] = dataStream.readInt();
					this.times[i] = dataStream.readLong();
				}
			else if (what == 2) {
                // Reads eleven ints in the same order that saveRecord(2) and saveSettings write
                // them.
                canvas.lives = dataStream.readInt();
                this.canvas.score = dataStream.readInt();
                canvas.stage = dataStream.readInt();
                this.canvas.gunLevel = dataStream.readInt();
                this.canvas.gunType = dataStream.readInt();
                this.canvas.health = dataStream.readInt();
                this.canvas.bombs = dataStream.readInt();
                this.canvas.optionMode = dataStream.readInt();
                this.canvas.optionInterval = dataStream.readInt();
                this.canvas.homingShots = dataStream.readInt();
                this.canvas.spawnCount = dataStream.readInt();
            }
		} catch (RecordStoreFullException e2) {}
        catch (RecordStoreNotFoundException e3) {
            // first run: create the store with default values
            saveSettings();
        }
		catch (RecordStoreException e4) {}
		catch (IOException e) {
		}finally{
            if(dataStream!=null)
                try {
                    dataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(byteStream!=null)
                try {
                    byteStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
                } catch (RecordStoreException e) {}
            }
        }
    }

	private void saveSettings() {
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		RecordStore records = null;
		try {
			records = RecordStore.openRecordStore("XIEX", true);

			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);

			// Five zero pairs of 4 + 8 bytes make a 60-byte record 1.
			for (int i = 0; i < 5; i++) {
				dataStream.writeInt(0);
				dataStream.writeLong(0L);
			}

            byte[] bytes = byteStream.toByteArray();
            records.addRecord(bytes, 0, bytes.length);
            // Clearing the buffer lets it be reused; without this, record 2 would start with the
            // 60 score bytes.
            byteStream.reset();

			{
			  // Lives are stored one lower than the default, so 3 becomes 2, and the score starts
			  // at 0. Record 2 is 11 × 4 = 44 bytes.
			  dataStream.writeInt(this.lives - 1);
			  dataStream.writeInt(0);
              dataStream.writeInt(this.stage);
              dataStream.writeInt(this.gunLevel);
              dataStream.writeInt(this.gunType);
              dataStream.writeInt(this.health);
              dataStream.writeInt(this.bombs);
              dataStream.writeInt(this.optionMode);
              dataStream.writeInt(this.optionInterval);
              dataStream.writeInt(this.homingShots);
              dataStream.writeInt(this.spawnCount);
			}


            bytes = byteStream.toByteArray();
			records.addRecord(bytes, 0, bytes.length);

		} catch (RecordStoreFullException e2) {
            e2.printStackTrace();
		} catch (RecordStoreNotFoundException e3) {
            e3.printStackTrace();
		}
		catch (RecordStoreException e4) {
            e4.printStackTrace();
		}
		catch (IOException e) {
		}finally{
            if(dataStream!=null)
                try {
                    dataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(byteStream!=null)
                try {
                    byteStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Builds "year.month.day  HH:MM" using the Calendar field constants YEAR, MONTH, DATE,
	 * HOUR_OF_DAY and MINUTE. An unused slot has time 0 and formats as the epoch in the default
	 * time zone.
	 */
	private void formatDates(long[] times) {
		for (int i = 0; i < times.length; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(times[i]));

			this.dates[i] = String.valueOf(calendar.get(1)) + (".");
			// MONTH is zero-based, so each case adds one; for example, 0 gives "1.".
			switch (calendar.get(2)) {
				case 0:
					this.dates[i] = String.valueOf(this.dates[i]) + ("1.");
					break;
				case 1:
					this.dates[i] = String.valueOf(this.dates[i]) + ("2.");
					break;
				case 2:
					this.dates[i] = String.valueOf(this.dates[i]) + ("3.");
					break;
				case 3:
					this.dates[i] = String.valueOf(this.dates[i]) + ("4.");
					break;
				case 4:
					this.dates[i] = String.valueOf(this.dates[i]) + ("5.");
					break;
				case 5:
					this.dates[i] = String.valueOf(this.dates[i]) + ("6.");
					break;
				case 6:
					this.dates[i] = String.valueOf(this.dates[i]) + ("7.");
					break;
				case 7:
					this.dates[i] = String.valueOf(this.dates[i]) + ("8.");
					break;

				case 8:
					this.dates[i] = String.valueOf(this.dates[i]) + ("9.");
					break;
				case 9:
					this.dates[i] = String.valueOf(this.dates[i]) + ("10.");
					break;
				case 10:
					this.dates[i] = String.valueOf(this.dates[i]) + ("11.");
					break;
				case 11:
					this.dates[i] = String.valueOf(this.dates[i]) + ("12.");
					break;
			}
			// The day is not padded, but hours and minutes are; for example, 7 and 5 give "07:05".
			this.dates[i] = String.valueOf(this.dates[i]) + (calendar.get(5)) + ("  ");

			int hours = calendar.get(11);
			this.dates[i] = String.valueOf(this.dates[i]) + ((hours < 10) ? "0" : "") + hours;

			int minutes = calendar.get(12);
			this.dates[i] = String.valueOf(this.dates[i]) + ((minutes < 10) ? ":0" : ":") + minutes;
		}
	}

	/**
	 * Finds the first slot with a strictly lower score. Example: scores [500,300,200,0,0] and
	 * score 300 skip 500 and the tied 300, stop at i=2, and give [500,300,300,200,0]. A score
	 * equal to or below every entry is not stored.
	 */
	public final void insertScore() {
		int score = this.canvas.score;
		for (int i = 0; i < this.scores.length; i++) {
			if (score > this.scores[i]) {
				// Shifts entries down from the end, so the last slot is dropped.
				for (int j = this.scores.length - 1; j > i; j--) {
					this.scores[j] = this.scores[j - 1];
					this.times[j] = this.times[j - 1];
				}
				this.scores[i] = score;
				this.times[i] = (new Date()).getTime();
				saveRecord(1);
				// Only dates is refreshed here; recordText is rebuilt only by refreshText.
				formatDates(this.times);
				return;
			}
		}
	}

	public final void saveRecord(int what) {
		RecordStore records = null;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try {
			// setRecord overwrites an existing record id. If that id is absent, the resulting
			// RecordStoreException is swallowed and nothing is stored.
			records = RecordStore.openRecordStore("XIEX", true);
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);

			if (what == 1) {
				for (int i = 0; i < 5; i++) {
					dataStream.writeInt(this.scores[i]);
					dataStream.writeLong(this.times[i]);
				}
			} else if (what == 2) {
                // The score is saved with the game state, in the order loadRecord reads it back.
                dataStream.writeInt(this.canvas.lives);
                dataStream.writeInt(this.canvas.score);
                dataStream.writeInt(this.canvas.stage);
                dataStream.writeInt(this.canvas.gunLevel);
                dataStream.writeInt(this.canvas.gunType);
                dataStream.writeInt(this.canvas.health);
                dataStream.writeInt(this.canvas.bombs);
                dataStream.writeInt(this.canvas.optionMode);
                dataStream.writeInt(this.canvas.optionInterval);
                dataStream.writeInt(this.canvas.homingShots);
                dataStream.writeInt(this.canvas.spawnCount);
            }

			byte[] bytes = byteStream.toByteArray();
			records.setRecord(what, bytes, 0, bytes.length);

		} catch (RecordStoreFullException e2) {
		} catch (RecordStoreNotFoundException e3) {
		}
		catch (RecordStoreException e4) {
		}
		catch (IOException e) {
		}finally{
            if(dataStream!=null)
                try {
                    dataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(byteStream!=null)
                try {
                    byteStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
	}
}
