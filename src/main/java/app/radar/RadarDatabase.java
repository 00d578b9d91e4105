/*
 * Keeps radar data in the SQLite file radars.db, which holds a country descriptor table, a voices
 * table and one radar_<iso> table per country. Every instance shares one static connection: it
 * opens on the first construction and closes when release brings openCount back to zero, so each
 * constructor call needs a matching release. The static installedCountries set mirrors the
 * descriptor rows flagged installed and decides which country tables the queries read. onOpen
 * fills the set and setCountryInstalled keeps it in step. Writes run inside transactions, and most
 * methods swallow exceptions, reporting failure only through return values or not at all.
 */
package app.radar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.geo.GeoUtils;
import app.radar.model.CountryDescriptor;
import app.radar.model.Radar2;
import app.radar.model.RadarCatalog;
import app.radar.model.VoiceInfo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RadarDatabase {
    /**
     * queryRadars reads these nine columns by position 0..8, so reordering them changes which
     * Radar2 field each getter fills.
     */
    public static final String[] RADAR_COLUMNS=new String[]{"latitude","longitude","type","speed","orientation","zoomLevel","count","enabled","disabled_date"};
    /**
     * loadDisabledRadars reads these columns by position 0..6.
     */
    public static final String[] RADAR_COLUMNS_BASIC=new String[]{"latitude","longitude","type","speed","orientation","enabled","disabled_date"};

    /**
     * Placeholders in order: zoomLevel, latitude low and high, longitude low and high, enabled.
     * The OUT variant selects longitudes outside min..max, which covers a box crossing the
     * antimeridian.
     */
    public static final String WHERE_ZOOM_IN_BOUNDS_ENABLED=String.format("%s = ? AND %s BETWEEN ? AND ? AND %s BETWEEN ? AND ? AND %s = ?","zoomLevel","latitude","longitude","enabled");
    public static final String WHERE_ZOOM_OUT_BOUNDS_ENABLED=String.format("%s = ? AND %s BETWEEN ? AND ? AND %s NOT BETWEEN ? AND ? AND %s = ?","zoomLevel","latitude","longitude","enabled");

    /**
     * Same filters without the enabled test, so they take five values instead of six.
     */
    public static final String WHERE_ZOOM_IN_BOUNDS=String.format("%s = ? AND %s BETWEEN ? AND ? AND %s BETWEEN ? AND ?","zoomLevel","latitude","longitude");
    public static final String WHERE_ZOOM_OUT_BOUNDS=String.format("%s = ? AND %s BETWEEN ? AND ? AND %s NOT BETWEEN ? AND ?","zoomLevel","latitude","longitude");

    /**
     * Bounds-only filters with no zoomLevel test; the placeholders are latitude low and high,
     * longitude low and high, then enabled.
     */
    public static final String WHERE_IN_BOUNDS_ENABLED=String.format("%s BETWEEN ? AND ? AND %s BETWEEN ? AND ? AND %s = ?"  ,"latitude","longitude","enabled");
    public static final String WHERE_OUT_BOUNDS_ENABLED=String.format("%s BETWEEN ? AND ? AND %s NOT BETWEEN ? AND ? AND %s = ?","latitude","longitude","enabled");
    /**
     * Creates and upgrades the schema. It is a non-static inner class, but the only outer state it
     * touches is the static installedCountries set.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Version 2: opening a file created at version 1 runs onUpgrade, which adds the
            // enabled and disabled_date columns to the installed countries' tables.
            super(context,"radars.db",null,2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLite only applies auto_vacuum when it is set before any table exists, so it must
            // come first.
            db.execSQL("PRAGMA auto_vacuum = FULL");
            // countryIso is the primary key, so each country has at most one descriptor row.
            // installed holds 1 or 0.
            db.execSQL("CREATE TABLE radarsDescriptor (countryIso TEXT PRIMARY KEY,version INTEGER,numRadars INTEGER,numPins INTEGER, latitude INTEGER, longitude INTEGER, installed INTEGER)");
            db.execSQL("CREATE TABLE voices (languageIso TEXT PRIMARY KEY,version INTEGER)");

        }
        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs on every open, after onCreate or onUpgrade. It adds every country flagged
            // installed to the shared set without clearing it first; duplicates collapse because
            // it is a set. A failure such as a missing table is swallowed, leaving whatever was
            // added before it.
            Cursor c = null;
            try {
                c=db.query("radarsDescriptor",new String[]{"countryIso"},"installed = ?",new String[]{String.valueOf(1)},null,null,null);
                while (c.moveToNext()) {
                    installedCountries.add(c.getString(0));
                }
            } catch (Throwable e) {
            } finally {
                if (c != null) c.close();
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Borrows installedCountries to learn which radar_ tables to alter, then clears it,
            // and onOpen refills it afterwards.
            if(oldVersion<2) {
                //insert field enabled to the radars of the installed countries
                Cursor c = null;
                try {
                    c=db.query("radarsDescriptor",new String[]{"countryIso"},"installed = ?",new String[]{String.valueOf(1)},null,null,null);
                    while (c.moveToNext()) {
                        installedCountries.add(c.getString(0));
                    }
                } catch (Throwable e) {
                } finally {
                    if (c != null) c.close();
                }
                Iterator<String> iter = installedCountries.iterator();
                while(iter.hasNext()) {
                    String countryIso=iter.next();
                    // DEFAULT 1 marks every existing radar as enabled, while disabled_date stays
                    // null.
                    db.execSQL("ALTER TABLE "+"radar_"+countryIso+" ADD COLUMN enabled INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE "+"radar_"+countryIso+" ADD COLUMN disabled_date INTEGER");
                }
                installedCountries.clear();
            }
        }
    }
    /**
     * The static connection is guarded by lock only in the constructor and release. Other methods
     * use it directly and assume at least one instance is still open.
     */
    public static SQLiteDatabase database=null;
    public static final Object lock=new Object();
    /**
     * Counts live instances; the connection closes only when this drops to zero.
     */
    public static int openCount=0;

    /**
     * synchronizedSet makes single add and remove calls atomic, but iterating still needs a copy,
     * as the readers below make.
     */
    public static Set<String> installedCountries=Collections.synchronizedSet(new HashSet<String>());

    /**
     * Increments openCount and opens the writable database only when none is open.
     * getWritableDatabase triggers onCreate or onUpgrade as needed, then onOpen.
     */
    public RadarDatabase(Context context) {
        synchronized(lock) {
            openCount++;
            if(database==null) database=new RadarDatabase.DatabaseHelper(context).getWritableDatabase();
        }
    }

    /**
     * Sets the enabled flag on the row matching all five key columns. It returns true only when at
     * least one row changed. The uuid must be "lat,lon" in integer micro-degrees, the form
     * queryRadars builds. A uuid without a comma throws inside the try, so the method returns
     * false.
     */
    public boolean setRadarEnabled(String countryIso,Radar2.RadarData radar,boolean enabled) {
        String TABLE_RADAR="radar_"+countryIso;
        boolean ret=false;
        try {
            database.beginTransaction();
            //update enabled info for the row referring to the incoming radar
            ContentValues cv=new ContentValues();
            cv.put("enabled",enabled?1:0);
            // Disabling stamps the current time in epoch milliseconds. Re-enabling leaves the old
            // disabled_date in place.
            if(!enabled) cv.put("disabled_date",Calendar.getInstance().getTimeInMillis());
            String[] latLon=radar.getUuid().split(",");
            String[] values=new String[]{latLon[0],latLon[1],String.valueOf(radar.type),String.valueOf(radar.speed),String.valueOf(radar.orientation)};
            long res=database.update(TABLE_RADAR,cv,"latitude = ? AND longitude = ? AND type = ? AND speed = ? AND orientation = ? ",values);
            // Success is marked before res is checked, so an update that matched no rows still
            // commits, with nothing changed.
            database.setTransactionSuccessful();
            if(res>0) {
                ret=true;
            }
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
        return ret;
    }
    /**
     * Writes radars[index .. index+count-1] in one transaction, turning count into an exclusive
     * end. For example, index 100 and count 50 write elements 100 to 149.
     */
    public void insertRadars(String countryIso,Radar2.RadarData[] radars,int index,int count) {
        count+=index;
        String TABLE_RADAR="radar_"+countryIso;
        // INSERT OR REPLACE overwrites any existing row that conflicts on a unique key instead of
        // failing.
        final SQLiteStatement insert=database.compileStatement(String.format("INSERT OR REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES (?,?,?,?,?,?,?)",TABLE_RADAR,"latitude","longitude","type","speed","orientation","zoomLevel","count"));
        try {
            database.beginTransaction();
            for(;index<count;++index) {
                Radar2.RadarData radar=radars[index];
                insert.bindLong(1,radar.latitude);
                insert.bindLong(2,radar.longitude);
                insert.bindLong(3,radar.type);
                insert.bindLong(4,radar.speed);
                insert.bindLong(5,radar.orientation);
                insert.bindLong(6,radar.zoomLevel);
                insert.bindLong(7,radar.count);
                insert.executeInsert();
            }
            // Commits only when exactly one descriptor row is flagged installed. If the country
            // has no descriptor row, update returns 0 and every insert in the batch is rolled
            // back.
            if(setCountryInstalled(countryIso,1)==1) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {

        } finally {
            database.endTransaction();
            // The compiled statement is closed after the transaction ends, whether the method
            // succeeded or not.
            insert.close();
        }
    }
    public void release() {
        synchronized(lock) {
            // The decrement runs under the same lock as the constructor, so the check and the
            // close cannot race a new open.
            int count=--openCount;
            if(database!=null && count==0) {
                database.close();
                database=null;
            }
        }
    }
    /**
     * Clears the installed flag and drops the country's table and index as one transaction, so the
     * row change and the drops commit or roll back together.
     */
    public void removeCountry(String countryIso) {
        try {
            database.beginTransaction();
            setCountryInstalled(countryIso,0);
            dropCountryTables(countryIso);
            database.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            database.endTransaction();
        }
    }
    /**
     * The index goes before its table, and IF EXISTS makes both drops no-ops when nothing exists.
     * countryIso is joined into the SQL text, so it must be a plain identifier fragment.
     */
    public final void dropCountryTables(String countryIso) {
        database.execSQL("DROP INDEX IF EXISTS "+"idx_radar_"+countryIso);
        database.execSQL("DROP TABLE IF EXISTS "+"radar_"+countryIso);
    }

    /**
     * Reads every descriptor row and then every voice row into a new RadarCatalog. It returns null
     * if any step throws.
     */
    public RadarCatalog loadCatalog() {
        Cursor c = null;
        try {
            List<CountryDescriptor> list=new ArrayList<>();
            List<VoiceInfo> voices=new ArrayList<>();
            c=database.rawQuery("SELECT countryIso,version,numRadars,numPins,latitude,longitude,installed FROM radarsDescriptor",null);
            while(c.moveToNext()) {
                CountryDescriptor cd=new CountryDescriptor();
                cd.countryIso=c.getString(0);
                cd.version=c.getLong(1);
                cd.numRadars=c.getInt(2);
                cd.numPins=c.getInt(3);
                cd.latitude=c.getInt(4);
                cd.longitude=c.getInt(5);
                // Only a stored value of exactly 1 counts as installed.
                cd.installed=c.getInt(6)==1;
                list.add(cd);
            }
            // The first cursor is closed before c is reused for the voices query, and the finally
            // block closes whichever cursor is still held.
            c.close();
            c=database.rawQuery("SELECT languageIso,version FROM voices", null);
            while(c.moveToNext()) {
                VoiceInfo info=new VoiceInfo();
                info.languageIso=c.getString(0);
                info.version=c.getLong(1);
                voices.add(info);
            }
            RadarCatalog ret=new RadarCatalog();
            ret.countries=list.toArray(new CountryDescriptor[list.size()]);
            ret.voices=voices.toArray(new VoiceInfo[voices.size()]);
            return ret;
        } catch(Throwable e) {
        } finally {
            if(c!=null) c.close();
        }
        return null;
    }
    /**
     * Collects radars with enabled = 0 from every installed country, skipping any country whose
     * query fails. The groupBy lists every selected column, so identical rows collapse into one.
     */
    public Radar2[] loadDisabledRadars() {
        Cursor c = null;
        List<Radar2> radars=new ArrayList();
        // Locks this instance, the same monitor the synchronized queryRadars uses, so the two
        // never run at once on one object.
        synchronized(this) {
            Iterator<String> iterator = new ArrayList<String>(installedCountries).iterator();
            String[] values = {String.valueOf(0)};
            while (iterator.hasNext()) {
                String countryIso = iterator.next();
                try {
                    c = database.query("radar_" + countryIso, RADAR_COLUMNS_BASIC, "enabled=?", values, "latitude,longitude,type,speed,orientation,enabled,disabled_date", null, null);
                    while (c.moveToNext()) {
                        Radar2 r = new Radar2();
                        r.setUuid(c.getInt(0) + "," + c.getInt(1));
                        // Micro-degrees become degrees through float arithmetic, for example
                        // 40416775 gives about 40.416775. Float keeps only about seven significant
                        // digits, so the last micro-degree can shift.
                        r.position = new LatLng((float) c.getInt(0) * 0.000001f, (float) c.getInt(1) * 0.000001f);
                        r.type = c.getShort(2);
                        r.speed = c.getShort(3);
                        r.orientation = c.getShort(4);
                        r.countryCode = countryIso;
                        r.enabled = c.getInt(5);
                        r.disabled_date = c.getLong(6);
                        radars.add(r);
                    }
                } catch (Throwable e) {
                } finally {
                    if (c != null) c.close();
                }
            }
        }
        return radars.toArray(new Radar2[radars.size()]);
    }
    /**
     * Builds a box around the position that reaches radius in each of the four compass directions
     * through GeoUtils.computeOffset. It then returns the enabled zoom-17 radars inside that box.
     */
    public Radar2[] getRadarsNear(LatLng _position, int radius) {

        LatLngBounds.Builder builder;
        // Out-of-range coordinates are clamped to the limits, so latitude 95 becomes 90 and
        // longitude -200 becomes -180.
        if(java.lang.Math.abs(_position.latitude)>90 || java.lang.Math.abs(_position.longitude)>180 ) {
            double latitude=_position.latitude;
            double longitude=_position.longitude;

            if (latitude > 90) {
                latitude = 90;
            } else if (latitude < -90) {
                latitude = -90;
            }
            if (longitude > 180) {
                longitude = 180;
            } else if (longitude < -180) {
                longitude = -180;
            }
            _position = new LatLng(latitude, longitude);
        }
        // LatLngBounds.Builder returns the smallest box holding the four points at bearings 0, 90,
        // 180 and 270.
        builder = new LatLngBounds.Builder();
        builder.include(GeoUtils.computeOffset(_position,radius,0));
        builder.include(GeoUtils.computeOffset(_position,radius,90));

        builder.include(GeoUtils.computeOffset(_position,radius,180));
        builder.include(GeoUtils.computeOffset(_position,radius,270));
        LatLngBounds bounds=builder.build();
        String values[];
        // When the southwest longitude is not below the northeast one, the box wraps across the
        // antimeridian and the NOT BETWEEN filter is used.
        String query=bounds.southwest.longitude<bounds.northeast.longitude?WHERE_ZOOM_IN_BOUNDS_ENABLED:WHERE_ZOOM_OUT_BOUNDS_ENABLED;
        // Values follow the placeholder order, and only zoomLevel 17 and enabled rows match. The
        // int cast truncates toward zero, so 40.4167759 becomes 40416775. A box that wraps gives
        // NOT BETWEEN the gap from its east edge to its west edge.
        values=new String[] {
                String.valueOf(17),
                String.valueOf((int)(bounds.southwest.latitude*1000000.0)),
                String.valueOf((int)(bounds.northeast.latitude*1000000.0)),
                String.valueOf((int)(Math.min(bounds.southwest.longitude,bounds.northeast.longitude)*1000000.0)),
                String.valueOf((int)(Math.max(bounds.southwest.longitude,bounds.northeast.longitude)*1000000.0)),
                String.valueOf(1)
        };
        ArrayList<Radar2> radars=queryRadars(query,values);
        return radars.toArray(new Radar2[radars.size()]);
    }

    /**
     * Runs the same filter and values against every installed country's table and concatenates the
     * rows. Per-country errors, such as a missing table, are skipped. It is synchronized on the
     * instance.
     */
    public final synchronized ArrayList<Radar2> queryRadars(String query,String values[]) {
        Cursor c = null;
        ArrayList<Radar2> radars=new ArrayList<Radar2>();
        // iterate over a copy, other threads install and remove countries meanwhile
        Iterator<String> iterator = new ArrayList<String>(installedCountries).iterator();
        while(iterator.hasNext()) {
            String countryIso=iterator.next();
            try {
                c=database.query("radar_"+countryIso,RADAR_COLUMNS,query,values,null,null,null);
                while(c.moveToNext()) {
                    Radar2 r=new Radar2();
                    // The uuid is "lat,lon" in integer micro-degrees, the exact form
                    // setRadarEnabled splits to find the row again.
                    r.setUuid(c.getInt(0)+","+c.getInt(1));
                    r.position=new LatLng((float)c.getInt(0)*0.000001f,(float)c.getInt(1)*0.000001f);
                    r.type=c.getShort(2);
                    r.speed=c.getShort(3);
                    r.orientation=c.getShort(4);
                    r.zoomLevel=c.getShort(5);
                    r.count=c.getInt(6);
                    r.countryCode=countryIso;
                    r.enabled=c.getInt(7);
                    r.disabled_date=c.getLong(8);
                    radars.add(r);
                }
            } catch (Throwable e) {
            } finally {
                if (c != null) c.close();
            }
        }
        return radars;
    }
    /**
     * In one transaction, un-flags and drops every installed country's tables, then empties the
     * descriptor and voices tables. A failure rolls all of it back.
     */
    public void clearAll() {
        try {
            database.beginTransaction();

            // iterate over a copy, setCountryInstalled removes entries from the set
            Iterator<String> iterator = new ArrayList<String>(installedCountries).iterator();
            while(iterator.hasNext()) {
                String countryIso=iterator.next();
                setCountryInstalled(countryIso,0);
                dropCountryTables(countryIso);
            }
            database.delete("radarsDescriptor",null,null);
            database.delete("voices",null,null);

            database.setTransactionSuccessful();
        } catch(Throwable e) {
        } finally {
            database.endTransaction();
            // VACUUM cannot run inside a transaction, so it comes after endTransaction. It runs
            // even when the transaction rolled back.
            database.execSQL("VACUUM");
        }
    }
    /**
     * Deletes every row of the country table and reinserts the given radars in one transaction,
     * without touching the installed flag. On any exception it rolls back, so the old rows
     * survive, and returns false.
     */
    public boolean replaceRadars(String countryIso,Radar2.RadarData[] radars) {
        String TABLE_RADAR="radar_"+countryIso;
        final SQLiteStatement insert=database.compileStatement(String.format("INSERT OR REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES (?,?,?,?,?,?,?)",TABLE_RADAR,"latitude","longitude","type","speed","orientation","zoomLevel","count"));
        try {
            database.beginTransaction();
            database.delete(TABLE_RADAR,null,null);
            for(Radar2.RadarData r:radars) {
                insert.bindLong(1,r.latitude);
                insert.bindLong(2,r.longitude);
                insert.bindLong(3,r.type);
                insert.bindLong(4,r.speed);
                insert.bindLong(5,r.orientation);
                insert.bindLong(6,r.zoomLevel);
                insert.bindLong(7,r.count);
                insert.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // The finally block still ends the transaction and closes the statement before false
            // reaches the caller.
            return false;
        } finally {
            database.endTransaction();
            insert.close();
        }
        return true;
    }
    /**
     * Upserts descriptor and voice rows from the catalog while keeping the installed flag of
     * countries already installed; new countries arrive as not installed. Rows missing from the
     * catalog are left as they are.
     */
    public void saveCatalog(RadarCatalog catalog) {
        Cursor c = null;
        try {
            database.beginTransaction();
            // The installed flags are read before the replacements, because replace rewrites the
            // whole row and would otherwise lose the flag.
            c=database.rawQuery("SELECT countryIso FROM radarsDescriptor WHERE installed=1",null);
            Set<String> existent=new HashSet<String>();
            while(c.moveToNext()) {
                existent.add(c.getString(0));
            }

            for(CountryDescriptor cd:catalog.countries) {
                ContentValues cv=new ContentValues();
                cv.put("countryIso",cd.countryIso);
                cv.put("version",cd.version);
                cv.put("numRadars",cd.numRadars);
                cv.put("numPins",cd.numPins);
                cv.put("latitude",cd.latitude);
                cv.put("longitude",cd.longitude);
                // The Boolean is bound as 1 or 0, matching the installed = 1 checks elsewhere.
                cv.put("installed",existent.contains(cd.countryIso));
                database.replace("radarsDescriptor",null,cv);
            }
            for(VoiceInfo voice:catalog.voices) {
                ContentValues cv=new ContentValues();
                cv.put("languageIso",voice.languageIso);
                cv.put("version",voice.version);
                database.replace("voices",null,cv);
            }
            database.setTransactionSuccessful();
        } catch(Exception e) {
        } finally {
            database.endTransaction();
            if(c!=null) c.close();
        }
    }
    /**
     * Updates the shared set first, then the row, and returns the number of rows changed: 1 for a
     * known country, 0 when it has no descriptor row. Any value other than 1 counts as not
     * installed. The method runs inside the caller's transaction, and the set change is not undone
     * if that transaction rolls back.
     */
    public final int setCountryInstalled(String countryIso,int installed) {
        if(installed==1) installedCountries.add(countryIso);
        else installedCountries.remove(countryIso);

        ContentValues cv=new ContentValues();
        cv.put("installed",installed);

        return database.update("radarsDescriptor", cv, "countryIso=?", new String[]{String.valueOf(countryIso)});
    }
}
