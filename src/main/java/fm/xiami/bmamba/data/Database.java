/*
 * Wraps the app's SQLite store: key-value settings kept through the inherited setKeyValue and
 * getKeyValue helpers, a one-row user profile, queues of play logs and favorite operations, saved
 * artist photo URLs, and a private radio song table. Each table is named by the simple name of a
 * columns class, and each read opens a cursor, maps rows by column position or name, and closes
 * it. Private radio songs follow a cycle: savePrivateRadioSongs inserts them with zeroed counters,
 * and getSongsForPlay picks a shuffled batch of PLAYLIST_SIZE. Fetch and listen counters rise as
 * songs are used, and the sync time decides which songs the sync queries pick up or skip.
 * checkLogout empties all of these tables at once.
 */
package fm.xiami.bmamba.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import fm.xiami.api.ArtistPhoto;
import fm.xiami.api.Song;
import fm.xiami.api.User;
import fm.xiami.api.db.SQLiteWrapper;
import fm.xiami.api.db.columns.ArtistPhotoColumns;
import fm.xiami.bmamba.exception.UnKnowSongTypeException;
import fm.xiami.file.ImageSource;
import fm.xiami.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Database extends SQLiteWrapper {

    /**
     * Keys for the key-value settings: LOGIN_STATUS, TOOLTIP_SHOW_STATUS and INITIAL_ARTISTS_TEST
     * hold "true" or "false", INTERDUCATION_VERSION an int, the fav percent a float,
     * SPLASH_IMAGE_UPDATE_TIME a long and LAST_LOGIN_MAIL a string.
     */
    public final static String LOGIN_STATUS = "LOGIN_STATUS";
    public final static String TOOLTIP_SHOW_STATUS = "TOOLTIP_SHOW_STATUS";
    public final static String INTERDUCATION_VERSION = "INTERDUCATION_VERSION";
    public final static String KEY_PREF_PRIVATE_RADIO_FAV_PERCENT = "pref_private_radio_fav_percent";
    public final static String INITIAL_ARTISTS_TEST = "INITIAL_ARTISTS_TEST";
    public final static String LAST_LOGIN_MAIL = "LAST_LOGIN_MAIL";
    public final static String SPLASH_IMAGE_UPDATE_TIME = "SPLASH_IMAGE_UPDATE_TIME";

    /**
     * Size of one play batch from getSongsForPlay and the base that the favorite percentage is
     * multiplied by; with the default 0.2 this gives 4 favorites out of 20.
     */
    private final static int PLAYLIST_SIZE = 20;

    /**
     * isReadInterduction compares the stored version against this value, so raising it makes the
     * introduction count as unread again until markReadInterduction stores the new number.
     */
    public final static int CURRENT_INTERDUCATION_VERSION = 2;

    public Database(SQLiteOpenHelper helper) {
        super(helper);
    }

    public void setLogin() {
        this.setKeyValue(LOGIN_STATUS, String.valueOf(true));
    }

    public void setLogout() {
        this.setKeyValue(LOGIN_STATUS, String.valueOf(false));
    }

    /**
     * Defaults to false when the key was never set, so a fresh install reads as logged out.
     */
    public boolean getLoginStatus() {
        return this.getKeyValueBoolean(LOGIN_STATUS, false);
    }
    
    /**
     * save an offline image to database
     * @param mPhoto
     */
    public void addOffineImage(ImageSource mPhoto) {
        // The first URL's String.hashCode is stored beside the URL and used as the lookup key, so
        // the match is by hash alone: any URL with an equal hash counts as already saved.
        ContentValues values = new ContentValues();
        values.put("artist_id", mPhoto.getGroupId());
        values.put("image_url", mPhoto.getUrl(0));
        values.put("url_hash_code", mPhoto.getUrl(0).hashCode());
        
        String selection = "url_hash_code=?";
        String[] selectionArgs = new String[] {
                String.valueOf(mPhoto.getUrl(0).hashCode()) };
        Cursor cu = this.query(ArtistPhotoColumns.class.getSimpleName(), 
                selection, selectionArgs);
        // Insert only when no row has this hash yet, so saving the same image twice keeps a single
        // row.
        if(!cu.moveToNext()) {
            this.insert(ArtistPhotoColumns.class.getSimpleName(), values);
        }
        cu.close();
    }
    
    /**
     * Both the artist id and the URL hash must match, with the hash computed the same way as in
     * addOffineImage.
     */
    public void removeOffineImage(ImageSource mPhoto) {
        String whereClause = "artist_id=? and url_hash_code=?";
        String[] whereArgs = new String[] {
                String.valueOf(mPhoto.getGroupId()),
                String.valueOf(mPhoto.getUrl(0).hashCode()) };
        this.delete(ArtistPhotoColumns.class.getSimpleName(), whereClause, whereArgs);
    }

    
    /**
     * get all the photo url we have.
     * @param artistId
     */
    public List<ArtistPhoto> getOffineArtistPhoto(int artistId) {
        // Returns an empty list, not null, when the artist has no saved photos.
        List<ArtistPhoto> photos = new ArrayList<ArtistPhoto>();
        String where = "artist_id=?";
        String[] columns = new String[] {
            "artist_id",
            "image_url"
        };
        String[] selectionArgs = new String[] {
            String.valueOf(artistId)
        };
        Cursor cu = this.query(ArtistPhotoColumns.class.getSimpleName(), columns, where, selectionArgs);
        while(cu.moveToNext()) {
            ArtistPhoto mPhoto = new ArtistPhoto(
                    cu.getInt(cu.getColumnIndex("artist_id")), 
                    cu.getString(cu.getColumnIndex("image_url")));
            photos.add(mPhoto);
        }
        cu.close();
        return photos;
    }

    /**
     * add a play time to lcoal record
     * @param time
     */
    public void addLocalPlayTime(long time) {
        // Reads the total from the first profile row, adds time and writes it back; the update has
        // no where clause, so every profile row gets the new total. With no profile row nothing is
        // written. Example: stored 300 plus 45 stores 345.
        String columns[] = new String[] { "local_total_time" };
        Cursor cur = this.query(UserProfileColumns.class.getSimpleName(), columns, null,
                null);
        if (cur.moveToNext()) {
            long currentTime = cur.getLong(0);
            long localTotalTime = currentTime + time;
            ContentValues values = new ContentValues();
            values.put("local_total_time", localTotalTime);
            this.update(UserProfileColumns.class.getSimpleName(), values, null, null);
        } 
        cur.close();
    }
    
    /**
     * minus a play time to lcoal record
     * @param time
     */
    public void minusLocalPlayTime(long time) {
        // Same read-then-write as addLocalPlayTime but subtracting; no lower bound is applied, so
        // 30 minus 45 stores -15.
        String columns[] = new String[] { "local_total_time" };
        Cursor cur = this.query(UserProfileColumns.class.getSimpleName(), columns, null,
                null);
        if (cur.moveToNext()) {
            long currentTime = cur.getLong(0);
            long localTotalTime = currentTime - time;
            ContentValues values = new ContentValues();
            values.put("local_total_time", localTotalTime);
            this.update(UserProfileColumns.class.getSimpleName(), values, null, null);
        } 
        cur.close();
    }

    /**
     * add a record to the play log list
     * 
     * @param songId
     */
    public void addPlayLog(int songId) {
        // Stored in whole seconds, so 12,345 ms becomes 12.
        final long timeStamp = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(PlayLogColumns.SONG_ID, songId);
        values.put(PlayLogColumns.TIME_STAMP, timeStamp);
        this.insert(PlayLogColumns.class.getSimpleName(), values);
    }

    /**
     * get an record
     * 
     * @return null if none.
     */
    public PlayLog getAPlayLog() {
        // Returns whichever row the query yields first, as no order is given; removeAPlayLog
        // deletes by the same song id and time stamp.
        PlayLog mPlayLog = null;
        String columns[] = new String[] {
                PlayLogColumns.SONG_ID, PlayLogColumns.TIME_STAMP
        };
        Cursor cur = this.query(PlayLogColumns.class.getSimpleName(), columns, null, null);
        if (cur.moveToNext()) {
            mPlayLog = new PlayLog();
            mPlayLog.setSongId(cur.getInt(0));
            mPlayLog.setTimeStamp(cur.getLong(1));
        }
        cur.close();
        return mPlayLog;
    }

    public void removeAPlayLog(PlayLog log) {
        String args[] = new String[] {
                String.valueOf(log.getSongId()), String.valueOf(log.getTimeStamp())
        };
        // Matches on song id plus time stamp, so two logs of the same song within the same second
        // are both deleted.
        String whereClause = PlayLogColumns.SONG_ID + " = ? and " + PlayLogColumns.TIME_STAMP
                + " = ?";
        this.delete(PlayLogColumns.class.getSimpleName(), whereClause, args);
    }

    public void addFavOperation(int songId, int favStatus) {
        ContentValues values = new ContentValues();
        values.put(FavOperationRecColumns.SONG_ID, songId);
        // The favorite status is kept in the SONG_TYPE column and read back by getAFavOperation as
        // the record's song type.
        values.put(FavOperationRecColumns.SONG_TYPE, favStatus);
        this.insert(FavOperationRecColumns.class.getSimpleName(), values);
    }

    public void removeAFavOperation(int songId) {
        String args[] = new String[] {
            String.valueOf(songId)
        };
        // Removes only the song's oldest queued operation, the one that was uploaded first.
        String table = FavOperationRecColumns.class.getSimpleName();
        String whereClause = FavOperationRecColumns._ID + " = (SELECT MIN(" + FavOperationRecColumns._ID
                + ") FROM " + table + " WHERE " + FavOperationRecColumns.SONG_ID + " = ?)";
        // If the song has no queued operation the subquery yields NULL, which equals no _ID, so
        // nothing is deleted.
        this.delete(table, whereClause, args);
    }

    public FavOperationRec getAFavOperation() {
        // Null when the queue is empty; no order is given, so the row returned is whichever the
        // query yields first.
        FavOperationRec rec = null;
        String columns[] = new String[] {
                FavOperationRecColumns.SONG_ID, FavOperationRecColumns.SONG_TYPE
        };
        Cursor cur = this.query(FavOperationRecColumns.class.getSimpleName(), columns, null,
                null);
        if (cur.moveToNext()) {
            rec = new FavOperationRec();
            rec.setSongId(cur.getInt(0));
            rec.setSongType(cur.getInt(1));
        }
        cur.close();
        return rec;
    }

    public void checkLogout() {
        // Empties the profile, private radio, favorite queue, play log and artist photo tables,
        // then calls clearKeyValueExpect with the introduction version, tooltip flag and last
        // login mail as its key list.
        this.delete(UserProfileColumns.class.getSimpleName(), null, null);
        this.delete(PrivateRadioSongColumns.class.getSimpleName(), null, null);
        this.delete(FavOperationRecColumns.class.getSimpleName(), null, null);
        this.delete(PlayLogColumns.class.getSimpleName(), null, null);
        this.delete(ArtistPhotoColumns.class.getSimpleName(), null, null);
        String[] keys = new String[] { INTERDUCATION_VERSION, TOOLTIP_SHOW_STATUS, LAST_LOGIN_MAIL };
        this.clearKeyValueExpect(keys);
    }

    public void setPassInitial(boolean isPassInitial) {
        this.setKeyValue(INITIAL_ARTISTS_TEST, String.valueOf(isPassInitial));
    }
    
    public boolean getPassInitial() {
        return this.getKeyValueBoolean(INITIAL_ARTISTS_TEST, false);
    }
    
    /**
     * set splash image store last update time.
     * @param updateTime
     */
    public void setSplashImageUpdateTime(long updateTime) {
        this.setKeyValue(SPLASH_IMAGE_UPDATE_TIME, String.valueOf(updateTime));
    }
    
    /**
     * get splash image store last update time.
     */
    public long getSplashImageUpdateTime() {
        // Returns 0 when no update time has been stored yet.
        return this.getKeyValueLong(SPLASH_IMAGE_UPDATE_TIME, 0L);
    }
    
    public UserProfile getUserProfile() {
        UserProfile user = null;
        // The order here fixes the positions read below, from local_total_time at index 0 to
        // fav_count at index 11, so a column added or moved must be matched in both places.
        String[] columns = new String[] {
                "local_total_time", "server_total_time",
                "thumb_down", "thumb_up",
                "auth_token", "register_time",
                "avatar_url", "email",
                "nickname", "user_id",
                "location", "fav_count",
        };
        Cursor cursor = this.query(UserProfileColumns.class.getSimpleName(), columns,
                null, null);
        // Null when no profile row exists, as after checkLogout; only the first row is read.
        if (cursor.moveToNext()) {
            user = new UserProfile();
            user.setLocalTotalTime(cursor.getLong(0));
            user.setServerTotalTime(cursor.getLong(1));
            user.setThumbDown(cursor.getInt(2));
            user.setThumbUp(cursor.getInt(3));
            user.setAuthToken(cursor.getString(4));
            user.setRegisterTime(cursor.getLong(5));
            user.setAvatarUrl(cursor.getString(6));
            user.setEmail(cursor.getString(7));
            user.setNickName(cursor.getString(8));
            user.setUserId(cursor.getInt(9));
            user.setLocation(cursor.getString(10));
            user.setFav_count(cursor.getInt(11));
        }
        cursor.close();
        return user;
    }

    public String getLastLoginMail() {
        return getKeyValueString(LAST_LOGIN_MAIL);
    }

    public void setLastLoginMail(String mail) {
        this.setKeyValue(LAST_LOGIN_MAIL, mail);
    }

    public boolean isTooltipShowed() {
        return this.getKeyValueBoolean(TOOLTIP_SHOW_STATUS, false);
    }

    public void markTooltipShowed() {
        this.setKeyValue(TOOLTIP_SHOW_STATUS, String.valueOf(true));
    }

    public boolean isReadInterduction() {
        // A missing key reads as 0, so the introduction is unread until 2 or more is stored; a
        // stored 2 against the current 2 gives true.
        return this.getKeyValueInt(INTERDUCATION_VERSION, 0) >= CURRENT_INTERDUCATION_VERSION;
    }
    
    public void markReadInterduction() {
    	this.setKeyValue(INTERDUCATION_VERSION, String.valueOf(CURRENT_INTERDUCATION_VERSION));
    }

    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        // Only identity fields are written; the total times, thumb counts and fav_count are left
        // out and take whatever the table gives new rows.
        values.put("nickname", user.getNickName());
        values.put("user_id", user.getUserId());
        values.put("avatar_url", user.getAvatarUrl());
        values.put("email", user.getEmail());
        values.put("location", user.getLocation());
        values.put("register_time", user.getRegisterTime());
        values.put("auth_token", user.getAuthToken());
        // Deleting every row before the insert keeps the profile table at one row, so the
        // unfiltered reads and updates elsewhere all act on this user.
        this.delete(UserProfileColumns.class.getSimpleName(), null, null);
        this.insert(UserProfileColumns.class.getSimpleName(), values);
    }

    public void updateUserProfile(UserProfile userProfile) {
        // Matches by user id, so a profile whose id differs from the stored row updates nothing;
        // only the three counters are written.
        String where = "user_id= ? ";
        String[] args = new String[] {
            String.valueOf(userProfile.getUserId())
        };
        ContentValues values = new ContentValues();
        values.put("server_total_time", userProfile.getServerTotalTime());
        values.put("local_total_time", userProfile.getLocalTotalTime());
        values.put("fav_count", userProfile.getFav_count());
        update(UserProfileColumns.class.getSimpleName(), values, where, args);
    }

    public float getPrivateRadioFavPercent() {
        // Defaults to 0.2 when no percentage has been saved, which getSongsForPlay turns into 4
        // favorites out of 20.
        return this.getKeyValueFloat(KEY_PREF_PRIVATE_RADIO_FAV_PERCENT, 0.2f);
    }

    public float getMaxPrivateRadioFavPercent() {
        // Stored favorites divided by the batch size, with counts[0] filled by
        // countPrivateRadioType: 5 favorite rows give 0.25, and 30 give 1.5, as the result is not
        // capped.
        final int[] counts = new int[2];
        countPrivateRadioType(counts);
        return (float) counts[0] / PLAYLIST_SIZE;
    }
    public void setPrivateRadioFavPercent(float percent) {
        this.setKeyValue(KEY_PREF_PRIVATE_RADIO_FAV_PERCENT, String.valueOf(percent));
    }

    private List<PrivateRadioSong> getPrivateRadioSongs(String where, String args[],
            String orderBy, String limit) {
        // Positions in this array are the indexes read below, from song_id at 0 to the last play
        // time at 13.
        final String[] columns = new String[] {
                "song_id", "song_name",
                PrivateRadioSongColumns.SONG_TYPE, "singers",
                "mp3_url", "lrc_url",
                "artist_name", "artist_id",
                "album_name", "album_id",
                "album_cover", PrivateRadioSongColumns.LISTEN_COUNT,
                PrivateRadioSongColumns.LAST_SYNC_TIME_MILL,
                PrivateRadioSongColumns.LAST_PLAY_TIME_MILL
        };

        Cursor c = query(PrivateRadioSongColumns.class.getSimpleName(), columns, where, args, null,
                null, orderBy, limit);
        List<PrivateRadioSong> songs = new ArrayList<PrivateRadioSong>();
        while (c.moveToNext()) {
            PrivateRadioSong song = new PrivateRadioSong();
            song.setSongId(c.getInt(0));
            song.setName(c.getString(1));
            song.setSongType(c.getInt(2));
            song.setSingers(c.getString(3));
            song.setFileUrl(c.getString(4));
            song.setLrcFile(c.getString(5));
            song.setArtistName(c.getString(6));
            song.setArtistId(c.getInt(7));
            song.setAlbumName(c.getString(8));
            song.setAlbumId(c.getInt(9));
            song.setCover(c.getString(10));
            song.setListenCount(c.getInt(11));
            song.setLastSyncTimeMill(c.getLong(12));
            song.setLastPlayTimeMill(c.getLong(13));
            songs.add(song);
        }
        c.close();
        return songs;
    }

    private List<Song> getSongs(String where, String args[],
            String orderBy, String limit) {
        final String[] columns = new String[] {
            "song_id", "song_name",
            PrivateRadioSongColumns.SONG_TYPE, "singers",
            "mp3_url", "lrc_url",
            "artist_name", "artist_id",
            "album_name", "album_id",
            "album_cover", PrivateRadioSongColumns.FETCH_COUNT,
            PrivateRadioSongColumns.LISTEN_COUNT, };

        Cursor c = query(PrivateRadioSongColumns.class.getSimpleName(), columns, where, args, null,
                null, orderBy, limit);
        List<Song> songs = new ArrayList<Song>();
        while (c.moveToNext()) {
            Song song = new Song();
            song.setSongId(c.getInt(0));
            song.setName(c.getString(1));
            // The song type travels in the public arg1 field, holding 1 for recommended and 2 for
            // favorite.
            song.arg1 = c.getInt(2);
            song.setSingers(c.getString(3));
            song.setFileUrl(c.getString(4));
            song.setLrcFile(c.getString(5));
            song.setArtistName(c.getString(6));
            song.setArtistId(c.getInt(7));
            song.setAlbumName(c.getString(8));
            song.setAlbumId(c.getInt(9));
            song.setCover(c.getString(10));
            songs.add(song);
        }
        c.close();
        return songs;
    }

    public int savePrivateRadioSongs(List<Song> songs, int type) throws UnKnowSongTypeException {
        // Only the favorite (2) and recommended (1) types are accepted; anything else throws
        // before any row is written.
        if (type != PrivateRadioSong.SONG_TYPE_FAV
                && type != PrivateRadioSong.SONG_TYPE_RECOMMEND) {
            throw new UnKnowSongTypeException();
        }
        int insertCount = 0;
        for (int i = 0, len = songs.size(); i < len; i++) {
            Song song = songs.get(i);
            // make sure song not exist
            String where = "song_id= ? ";
            String[] args = new String[] {
                String.valueOf(song.getSongId())
            };
            // The existence check is by song id across both types, so a song already stored keeps
            // its type and counters and is not counted.
            List<PrivateRadioSong> existSong = getPrivateRadioSongs(where, args, null, null);
            if (existSong.size() <= 0) {
                ContentValues values = new ContentValues();
                values.put(PrivateRadioSongColumns.FETCH_COUNT, 0);
                // rand_ gets a value from 0 to 99 from the uptime clock and breaks ties in the
                // play and sync orderings.
                values.put(PrivateRadioSongColumns.RANDOM, SystemClock.uptimeMillis() % 100);
                // A zero sync time marks the song as never synced, which is the set
                // getSongsForSyncByNeverSynced selects.
                values.put(PrivateRadioSongColumns.LAST_PLAY_TIME_MILL, 0);
                values.put(PrivateRadioSongColumns.LAST_SYNC_TIME_MILL, 0);
                values.put(PrivateRadioSongColumns.LISTEN_COUNT, 0);
                values.put(PrivateRadioSongColumns.SONG_TYPE, type);
                values.put("album_cover", song.getCover());
                values.put("album_id", song.getAlbumId());
                values.put("album_name", song.getAlbumName());
                values.put("artist_id", song.getArtistId());
                values.put("artist_name", song.getArtistName());
                values.put("lrc_url", song.getLrcFile());
                values.put("mp3_url", song.getFileUrl());
                values.put("singers", song.getSingers());
                values.put("song_id", song.getSongId());
                values.put("song_name", song.getName());

                this.insert(PrivateRadioSongColumns.class.getSimpleName(), values);
                insertCount++;
            } 
        }
        // Example: five songs of which two are already stored insert three rows and return 3.
        return insertCount;
    }

    public int deletePrivateRadioSong(int songId) {
        String where = "song_id=?";
        String args[] = new String[] {
            String.valueOf(songId)
        };
        // Returns the number of rows deleted, 0 when the id is unknown.
        return this.delete(PrivateRadioSongColumns.class.getSimpleName(), where, args);
    }

    public List<PrivateRadioSong> getSongs1000ForCleanup() {
        // Most recently synced first; never-synced rows hold 0 and so come last, and at most 1000
        // rows are returned.
        String orderBy = PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + " desc";
        String limit = " 1000";
        return getPrivateRadioSongs(null, null, orderBy, limit);
    }

    public List<Song> getSongsForPlay(boolean offline) {
        final float favPercent = getPrivateRadioFavPercent();
        // Example: percent 0.2 gives round(4.0) = 4 favorites and 0.27 gives round(5.4) = 5; a
        // percent of 0 gives limit 0 and no favorites.
        final int favCount = Math.round(PLAYLIST_SIZE * favPercent);
        String where = PrivateRadioSongColumns.SONG_TYPE + " = ?";
        // Offline play keeps only songs whose sync time is above 0, that is, ones that have been
        // synced.
        if (offline) {
            where = where + " AND " + PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + ">0";
        }
        // Least-fetched songs first, then the longest unplayed, with rand_ descending breaking the
        // remaining ties.
        String orderBy = PrivateRadioSongColumns.FETCH_COUNT + " asc,"
                + PrivateRadioSongColumns.LAST_PLAY_TIME_MILL + " asc," + PrivateRadioSongColumns.RANDOM
                + " desc";
        String limit = " " + favCount;

        String[] args = new String[] {
            String.valueOf(PrivateRadioSong.SONG_TYPE_FAV)
        };
        List<Song> favSongs = getSongs(where, args, orderBy, limit);

        String[] argsRec = new String[] {
            String.valueOf(PrivateRadioSong.SONG_TYPE_RECOMMEND)
        };
        // The recommended limit fills the rest of the batch from how many favorites were actually
        // found: 4 asked for but 3 found gives 17 recommended.
        limit = " " + (PLAYLIST_SIZE - favSongs.size());
        List<Song> songs = getSongs(where, argsRec, orderBy, limit);
        // Favorites are appended after the recommended songs and the whole batch is shuffled, so
        // the returned order keeps none of the ordering above.
        songs.addAll(favSongs);

        Log.d("shuffle");
        Collections.shuffle(songs);
        return songs;
    }

    public void increaseSongFetchCount(int songId) {
        // The increment runs in SQL, so no read is needed; the int song id is concatenated into
        // the where clause.
        this.update(PrivateRadioSongColumns.class.getSimpleName(), PrivateRadioSongColumns.FETCH_COUNT
                + " = " + PrivateRadioSongColumns.FETCH_COUNT + "+1", "song_id"
                + " =" + songId);
    }

    public List<PrivateRadioSong> getMostPlayedSongs(int count, int type) throws UnKnowSongTypeException {
        if (type != PrivateRadioSong.SONG_TYPE_FAV
                && type != PrivateRadioSong.SONG_TYPE_RECOMMEND) {
            throw new UnKnowSongTypeException();
        }
        // The type is checked above before it is concatenated; only songs that are synced and have
        // been listened to at least once qualify.
        String where = PrivateRadioSongColumns.SONG_TYPE + "=" + type + " AND "
                + PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + ">0 AND "
                + PrivateRadioSongColumns.LISTEN_COUNT + ">0";
        // Most listened first, with the more recent play winning ties.
        String orderBy = PrivateRadioSongColumns.LISTEN_COUNT + " desc,"
                + PrivateRadioSongColumns.LAST_PLAY_TIME_MILL + " desc";
        String limit = String.valueOf(count);
        return getPrivateRadioSongs(where, null, orderBy, limit);
    }

    public List<PrivateRadioSong> getSongsForSyncByNeverSynced() {
        final float favPercent = getPrivateRadioFavPercent();
        // The cast truncates where getSongsForPlay rounds: 0.27 gives 5 in both (5.4), but 0.29
        // gives 5 here and 6 there (5.8).
        final int favCount = (int) (PLAYLIST_SIZE * favPercent);
        // A sync time below 1 means the 0 set on insert or by markPrivateRadioSongNeedSync; type 2
        // is SONG_TYPE_FAV.
        String where = PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + "<1 and "
                + PrivateRadioSongColumns.SONG_TYPE + "=2";
        // Most-fetched first, with rand_ ascending on ties.
        String orderBy = PrivateRadioSongColumns.FETCH_COUNT + " desc,"
                + PrivateRadioSongColumns.RANDOM + " asc";
        String limit = " " + favCount;
        List<PrivateRadioSong> songs = getPrivateRadioSongs(where, null, orderBy, limit);

        where = PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + "<1 and "
                + PrivateRadioSongColumns.SONG_TYPE + "=1";
        // Type 1 is SONG_TYPE_RECOMMEND; its limit is 20 minus the favorite limit, not minus the
        // favorites found, so fewer than 20 rows can come back.
        limit = " " + (PLAYLIST_SIZE - favCount);
        songs.addAll(getPrivateRadioSongs(where, null, orderBy, limit));
        return songs;
    }

    public int countSyncedSongs() {
        // Counts rows whose sync time is set, the set that markPrivateRadioSongNeedSync takes a
        // song out of.
        String where = PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + ">0 ";
        return this.count(PrivateRadioSongColumns.class.getSimpleName(), where);
    }

    public List<PrivateRadioSong> getSongsForSyncBeforeLastTime(long lastTime) {
        // Synced songs whose last sync is older than lastTime, oldest first and at most 10 per
        // call; never-synced rows (0) fail the >0 test.
        String where = PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + ">0 AND "
                + PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + "< " + lastTime;
        String orderBy = PrivateRadioSongColumns.LAST_SYNC_TIME_MILL + " asc,"
                + PrivateRadioSongColumns.RANDOM + " asc,"
                + PrivateRadioSongColumns.LISTEN_COUNT + " asc";
        String limit = " 10";
        return getPrivateRadioSongs(where, null, orderBy, limit);
    }

   /**
    * counts needs at least two slots: counts[0] gets the favorite total and counts[1] the
    * recommended total; a type with no rows leaves 0, and other type values are ignored.
    */
   public void countPrivateRadioType(final int[] counts) {
        String[] columns = new String[] {
                PrivateRadioSongColumns.SONG_TYPE, "COUNT(1)"
        };
        // Grouping by song type makes the cursor yield one row per type together with its
        // COUNT(1).
        Cursor c = query(PrivateRadioSongColumns.class.getSimpleName(), columns, null,
                null, PrivateRadioSongColumns.SONG_TYPE, null, null, null);
        int countFav = 0;
        int countRecommend = 0;
        while (c.moveToNext()) {
            int type = c.getInt(0);
            if (type == PrivateRadioSong.SONG_TYPE_FAV) {
                countFav = c.getInt(1);
            } else if (type == PrivateRadioSong.SONG_TYPE_RECOMMEND) {
                countRecommend = c.getInt(1);
            }
        }
        c.close();
        counts[0] = countFav;
        counts[1] = countRecommend;
    }

    public void updatePrivateRadioSync(int songId) {
        String where = "song_id= ? ";
        String[] args = new String[] {
            String.valueOf(songId)
        };
        // Stores the current time in milliseconds, which puts the song in the synced set used by
        // offline play, countSyncedSongs and the sync-before query.
        final long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(PrivateRadioSongColumns.LAST_SYNC_TIME_MILL, time);
        update(PrivateRadioSongColumns.class.getSimpleName(), values, where, args);
    }

    public void markPrivateRadioSongNeedSync(int songId) {
        String where = "song_id= ? ";
        String[] args = new String[] {
            String.valueOf(songId)
        };

        ContentValues values = new ContentValues();
        // Zero puts the song back among the never-synced rows and takes it out of offline play and
        // getMostPlayedSongs.
        values.put(PrivateRadioSongColumns.LAST_SYNC_TIME_MILL, 0);
        update(PrivateRadioSongColumns.class.getSimpleName(), values, where, args);
    }

    public void countPrivateRadioPlay(int songId) {
        String where = "song_id= ? ";
        String[] args = new String[] {
            String.valueOf(songId)
        };

        // Reads the current listen count and writes count + 1 together with the play time; an
        // unknown song id changes nothing.
        Cursor c = query(PrivateRadioSongColumns.class.getSimpleName(), where, args);
        if (c.moveToNext()) {
            int count = c.getInt(c.getColumnIndex(PrivateRadioSongColumns.LISTEN_COUNT)) + 1;
            final long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(PrivateRadioSongColumns.LAST_PLAY_TIME_MILL, time);
            values.put(PrivateRadioSongColumns.LISTEN_COUNT, count);
            update(PrivateRadioSongColumns.class.getSimpleName(), values, where, args);
        }
        c.close();
    }

    public int getPrivateRadioSongType(int songId) {
        // An unknown song is reported as recommend.
        int type = PrivateRadioSong.SONG_TYPE_RECOMMEND;
        String where = "song_id= ? ";
        String[] args = new String[] {
            String.valueOf(songId)
        };

        Cursor c = query(PrivateRadioSongColumns.class.getSimpleName(), where, args);
        if (c.moveToNext()) {
            type = c.getInt(c.getColumnIndex(PrivateRadioSongColumns.SONG_TYPE));
            c.close();
        } else {
            c.close();
        }

        return type;
    }

    public void setPrivateRaidoSongType(int songId, int songType) {
        String where = "song_id= ? ";
        String[] args = new String[] {
            String.valueOf(songId)
        };
        ContentValues values = new ContentValues();
        // The value is written as given, without the type check that savePrivateRadioSongs
        // applies.
        values.put(PrivateRadioSongColumns.SONG_TYPE, songType);
        update(PrivateRadioSongColumns.class.getSimpleName(), values, where, args);
    }


}
