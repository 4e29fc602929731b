/*
 * Reads playlist XML through SAX callbacks into a caller-supplied PlayList. A PlayList element
 * starts a fresh song list, and each PlayListItem element builds one DlnaAudio with blank
 * defaults. Every other element is treated as a leaf: characters gathers its text and endElement
 * writes it to the header or the current song. Leaf names seen are recorded per scope and checked
 * against the required tag arrays at each closing PlayList or PlayListItem. An item is appended
 * only when it passes.
 */
package com.galdador.aop.cache.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the PlayList passed in. Elements are matched on localName, which SAX
 * leaves empty unless the parser is namespace aware. When a required tag is missing, every later
 * event is ignored and endDocument drops the playlist reference and throws a SAXException.
 */
public class PlayListParser extends DefaultHandler {

    public static final String TAG = "PlayListParser";


    /**
     * The caller's PlayList, filled in place: the object the caller holds receives the header
     * values and the songs.
     */
    private PlayList mCurrentPlayList = null;
    /**
     * The song being built between a PlayListItem start and end. It is appended to the song list
     * only after its tag check passes.
     */
    private DlnaAudio mCurrentSong = null;
    /**
     * Scope flags. Together they decide whether a leaf belongs to the header (only inPlayList set)
     * or to the current item (both set); leaves outside a PlayList are neither recorded nor
     * stored.
     */
    private boolean inPlayList = false;
    private boolean inPlayListItem = false;
    /**
     * Once true, every callback except endDocument returns without work, so the rest of the
     * document is skipped.
     */
    private boolean inError = false;
    /**
     * Name of the open leaf element, or null between leaves. characters collects text only while
     * it is set, so whitespace between elements is dropped.
     */
    private String currentTag = null;
    /**
     * Raw, untrimmed text of the open leaf, built from one or more characters calls and reset to
     * empty after every end tag.
     */
    private String currentValue = "";
    /**
     * Used as sets of the leaf names seen in the current header or item, with the tag name as both
     * key and value. An element counts as present even when its text is empty.
     */
    private HashMap<String, String> parsedPlayListTag = new HashMap<String, String>();
    private HashMap<String, String> parsedPlayListItemTag = new HashMap<String, String>();

    /**
     * Every header tag checked by checkPlayListComplete when PlayList closes.
     */
    private final String[] PlayListColumns = {
            // Header only
            "Ver",
            "ID",
            "Name",
            "SystemPreserved",
            "Source",
            "MediaType",
            "Count"
    };

    /**
     * Item tags checked when each PlayListItem closes; all except the optional ones below must
     * appear.
     */
    private final String[] PlayListItemColumns = {
            "ID",
            "ContentID",
            "ContentSource",
            "ContentSourceUDN",
            "Source",
            "TrackNumber",
            "Title",
            "Album",
            "AlbumArtist",
            "Artist",
            "Genre",
            "Year",
            "Composer",
            "DiscNumber",
            "Duration",
            "Location",
            "URL",
            "ThumbnailUri",
            "Date",
            "DeviceID",
            "Size"
    };

    /**
     * Skipped by checkPlayListItemComplete, so an item lacking Year still passes while one lacking
     * Genre fails.
     */
    private final String[] mPlayListItemOptionalColumns = {
            "AlbumArtist",
            "Year",
            "Composer",
            "DiscNumber",
    };


    public PlayListParser(PlayList objPlayList)
    {
        mCurrentPlayList = objPlayList;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (inError)
            return;
        // Starting a PlayList replaces its song list with an empty one, so songs already in the
        // passed PlayList are discarded.
        if (localName.equals("PlayList")) {
            inPlayList = true;
            // init playlist
            parsedPlayListTag.clear();
            mCurrentPlayList.SetSongs(new ArrayList<DlnaAudio>());
        } else if (localName.equals("PlayListItem")) {
            inPlayListItem = true;
            parsedPlayListItemTag.clear();
            // init playListItem
            mCurrentSong = new DlnaAudio();
            mCurrentSong.setDescription("");
            mCurrentSong.setGUID("");
            mCurrentSong.setSource(0);
            mCurrentSong.setSourceDMSId("");
            mCurrentSong.setParentContainerId("");
            mCurrentSong.setTrackNo("");
            mCurrentSong.setTitle("");
            mCurrentSong.setAlbum("");
            mCurrentSong.setAlbumArtist("");
            mCurrentSong.setArtist("");
            mCurrentSong.setGenre("");
            mCurrentSong.setYear("");
            mCurrentSong.setComposer("");
            mCurrentSong.setDiscNumber("");
            mCurrentSong.setDuration(0L);
            mCurrentSong.setLocation("");
            mCurrentSong.setUrl("");
            mCurrentSong.setAlbumUrl("");
            mCurrentSong.setDateTaken("");
            mCurrentSong.setDeviceUuid("");
            mCurrentSong.setFileSize(0L);
        } else {
            // catch general
            currentTag = localName;
            if (inPlayList && !inPlayListItem) {
                parsedPlayListTag.put(currentTag, currentTag);
            } else if (inPlayList && inPlayListItem) {
                parsedPlayListItemTag.put(currentTag, currentTag);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (inError)
            return;
        // Source, ContentSource, Duration and Size go through parseInt or parseLong on the
        // untrimmed text. A failure, for example on " 3", is only logged by the catch: the field
        // keeps its default and inError is not set.
        try {
        // Empty text leaves the default in place, but the tag was already recorded in
        // startElement, so it still satisfies the completeness check.
        if (currentValue.length() > 0 ) {
            if (inPlayList && !inPlayListItem) {
                // Header node
                if (currentTag.equals("Ver")) {
                    mCurrentPlayList.Ver = currentValue;
                } else if (currentTag.equals("ID")) {
                    // The header ID is passed through InnerUtil.includeTrailingString with ".xml"
                    // and stored as SavedXMLFileName.
                    mCurrentPlayList.SavedXMLFileName =
                            InnerUtil.includeTrailingString(currentValue, ".xml");
                } else if (currentTag.equals("Name")) {
                    mCurrentPlayList.Name = currentValue;
                } else if (currentTag.equals("SystemPreserved")) {
                    mCurrentPlayList.SystemPreserved = currentValue;
                } else if (currentTag.equals("Source")) {
                    mCurrentPlayList.Source = Integer.parseInt(currentValue);
                } else if (currentTag.equals("MediaType")) {
                    mCurrentPlayList.MediaType = currentValue;
                } else if (currentTag.equals("Count")) {
                    mCurrentPlayList.Count = currentValue;
                }
            } else if (inPlayList && inPlayListItem) {
                // PlayListItem node
                if (currentTag.equals("ID")) {
                    mCurrentSong.setDescription(currentValue);
                } else if (currentTag.equals("ContentID")) {
                    mCurrentSong.setGUID(currentValue);
                } else if (currentTag.equals("ContentSource")) {
                    mCurrentSong.setSource(Integer.parseInt(currentValue));
                } else if (currentTag.equals("ContentSourceUDN")) {
                    mCurrentSong.setSourceDMSId(currentValue);
                } else if (currentTag.equals("Source")) {
                    mCurrentSong.setParentContainerId(currentValue);
                } else if (currentTag.equals("TrackNumber")) {
                    mCurrentSong.setTrackNo(currentValue);
                } else if (currentTag.equals("Title")) {
                    mCurrentSong.setTitle(currentValue);
                } else if (currentTag.equals("Album")) {
                    mCurrentSong.setAlbum(currentValue);
                } else if (currentTag.equals("AlbumArtist")) {
                    mCurrentSong.setAlbumArtist(currentValue);
                } else if (currentTag.equals("Artist")) {
                    mCurrentSong.setArtist(currentValue);
                } else if (currentTag.equals("Genre")) {
                    mCurrentSong.setGenre(currentValue);
                } else if(currentTag.equals("Year")) {
                    mCurrentSong.setYear(currentValue);
                } else if (currentTag.equals("Composer")) {
                    mCurrentSong.setComposer(currentValue);
                } else if (currentTag.equals("DiscNumber")) {
                    mCurrentSong.setDiscNumber(currentValue);
                } else if (currentTag.equals("Duration")) {
                    mCurrentSong.setDuration(Long.parseLong(currentValue));
                } else if (currentTag.equals("Location")) {
                    mCurrentSong.setLocation(currentValue);
                } else if (currentTag.equals("URL")) {
                    mCurrentSong.setUrl(currentValue);
                } else if (currentTag.equals("ThumbnailUri")) {
                    mCurrentSong.setAlbumUrl(currentValue);
                } else if (currentTag.equals("Date")) {
                    mCurrentSong.setDateTaken(currentValue);
                } else if (currentTag.equals("DeviceID")) {
                    mCurrentSong.setDeviceUuid(currentValue);
                } else if (currentTag.equals("Size")) {
                    mCurrentSong.setFileSize(Long.parseLong(currentValue));
                }
            }
        }
        } catch(Exception e) {
            Log.e(TAG, "Parse value from XML error, " +
                    "currentTag = " + currentTag + ", currentValue = " + currentValue);
            e.printStackTrace();
        }
        // Scope ends are handled after the value step. For them the last leaf's reset has left
        // currentValue empty, so the value step does nothing.
        if (localName.equals("PlayList")) {
            inPlayList = false;
            // A header missing a required tag marks the whole document as failed; collected songs
            // stay in the list, but endDocument still throws.
            if (checkPlayListComplete()) {
                Log.d(TAG, "checkPlayListComplete() = true, Playlist name = " + mCurrentPlayList.Name);
            } else {
                Log.e(TAG, "checkPlayListComplete() = false, Set inError = true.");
                inError = true;
            }
        } else if (localName.equals("PlayListItem")) {
            inPlayListItem = false;
            // An incomplete item is not added, and the flag keeps any later items from being taken
            // in.
            if ( !checkPlayListItemComplete() || mCurrentPlayList == null) {
                Log.e(TAG, "checkPlayListItamComplete() = false, Set inError = true.");
                inError = true;
            } else {
                mCurrentPlayList.GetSongs().add(mCurrentSong);
            }
        }
        // End any tag, reset
        currentTag = null;
        currentValue = "";
    }

    @Override
    public void endDocument() throws SAXException {
        if (inError) {
            Log.e(TAG, "endDocument() inError = true , Set mCurrentPlayList = null");
            mCurrentPlayList = null;
            throw new SAXException("PlayList is missing a required tag");
        } else {
            Log.d(TAG, "endDocument() mCurrentPlayList name = " + mCurrentPlayList.Name +
                         ",size = " + mCurrentPlayList.GetSongs().size() + ", id = " + mCurrentPlayList.ID);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Constructing the full value
        if (!inError && currentTag != null) {
            // SAX may split one text node across several calls, so each piece is appended rather
            // than replacing the last.
            currentValue += new String(ch, start, length);
        }
    }

    /**
     * Walks PlayListColumns in order and stops at the first absent name, logging only that one.
     */
    private boolean checkPlayListComplete() {
        boolean result = true;
        for (String compareValue: PlayListColumns) {
            if ( !parsedPlayListTag.containsKey(compareValue)) {
                result = false;
                Log.e(TAG, "checkPlayListComplete fail , missing necessary TAG : " + compareValue );
                break;
            }
        }
        return result;
    }

    /**
     * Optional names are skipped before the set is consulted; for the rest, the first absent name
     * ends the walk with false.
     */
    private boolean checkPlayListItemComplete() {
        boolean result = true;
        for (String compareValue: PlayListItemColumns) {
            if ( isItemTagOptional(compareValue)) {
                Log.i(TAG, "checkPlayListItemComplete(): miss optional TAG: " + compareValue);
                continue;
            } else if ( !parsedPlayListItemTag.containsKey(compareValue)) {
                result = false;
                Log.e(TAG, "checkPlayListItemComplete fail , missing necessary TAG : " + compareValue );
                break;
            }
        }
        return result;
    }

    /**
     * Linear, case-sensitive scan of the four optional names.
     */
    private boolean isItemTagOptional(String tag) {
        for (String optionalColumn: mPlayListItemOptionalColumns) {
            if (optionalColumn != null && optionalColumn.equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
