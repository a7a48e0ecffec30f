/*
 * Holds one map spot, built from a stored Parse "Spot" object, restored from a Bundle, or created
 * new at a map position, and moves it to and from the Parse backend. Static methods query spots
 * inside a lat/lng box, optionally filtered by search text, or fetch one by id, wrapping each
 * result in a Spot. save either sends a new spot through SpotUploader, which uploads every local
 * photo before saving the object, or writes the changed fields of an existing spot onto its cached
 * or refetched ParseObject. setAppContext must be called before getShareUrl.
 */
package com.altetra.spotz;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Spot {

  /**
   * Null until the spot exists on the server; save, getLocalId and getShareUrl all branch on it.
   */
  private String objectId = null;
  private String name;
  private String description;
  private LatLng location;
  /**
   * Filled only by populateFrom; the Bundle constructor leaves it empty and keeps only the URLs.
   */
  @Deprecated private List<ParseFile> photos = new ArrayList<ParseFile>();
  /**
   * Remote photo URLs in stored order; getFirstPhotoUrl returns the first.
   */
  private List<String> fileUrls = new ArrayList<String>();
  /**
   * URI strings of photos not yet uploaded; save needs at least one while objectId is null, and
   * populateFrom sets this to null once the spot is stored.
   */
  private List<String> localFiles = new ArrayList<String>();
  /**
   * True for a spot created locally; for a fetched spot with an ACL, it is set from public write
   * access or write access for the current user.
   */
  private boolean editable = false;
  /**
   * Generated at most once, and only while the spot has no objectId.
   */
  private String localId = null;
  /**
   * Non-null only while a new spot's uploads and save are in progress.
   */
  private SpotUploader uploader = null;
  private static Context appContext;
  /**
   * Server object that saveChanges writes to; it is null for new or bundled spots and after a
   * failed save, and in those cases save fetches it again.
   */
  private ParseObject parseObject = null;

  /**
   * Reverses toBundle. The local_files key is absent when there were none, which leaves localFiles
   * null; parseObject stays null and is fetched on the next save.
   */
  public Spot(Bundle bundle) {
    objectId = bundle.getString("objId");
    name = bundle.getString("name");
    description = bundle.getString("description");
    setLocation(new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng")));
    editable = bundle.getBoolean("editable");
    photos = new ArrayList<ParseFile>();
    fileUrls = bundle.getStringArrayList("files");
    localFiles = bundle.getStringArrayList("local_files");
  }

  /**
   * A spot created at a map position is editable, and save accepts it only once local photos are
   * set.
   */
  public Spot(LatLng latLng) {
    editable = true;
    location = latLng;
  }

  public Spot(ParseObject parseObject) {
    populateFrom(parseObject);
  }

  private static ParseQuery<ParseObject> buildQuery(LatLng sw, LatLng ne) {
    ParseGeoPoint southWestPoint = new ParseGeoPoint(sw.latitude, sw.longitude);
    ParseGeoPoint northEastPoint = new ParseGeoPoint(ne.latitude, ne.longitude);
    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Spot");

    // At most 200 spots come back, matched on the "location" geo field.
    query.setLimit(200);
    query.whereWithinGeoBox("location", southWestPoint, northEastPoint);

    return query;
  }

  public static void setAppContext(Context ctx) {
    appContext = ctx;
  }

  /**
   * Runs in the background, and its callback always receives a list, empty when nothing is found
   * or the query returns null, together with any error.
   */
  public static void fetchSpots(final LatLng southWest, final LatLng northEast, final String search, final FunctionCallback<List<Spot>> callback) {

    Log.d("FETCH", "fetching Spots @" + southWest.toString() + ", " + northEast.toString() + " Search=" + search);

    ParseQuery<ParseObject> query = buildSearchQuery(southWest, northEast, search);

    query.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> objects, ParseException e) {
        // When a text search finds nothing, the search is repeated over a box 5 degrees larger on
        // each side and keeps only one result. For example, a box from 10,20 to 11,21 becomes
        // -5,15 to 16,26. A null search is not repeated.
        boolean doAltQuery = (objects == null || objects.size() <= 0);
        if (doAltQuery && search != null && search.length() > 0) {
          // widen the box by 5 degrees on each side
          LatLng searchSW = new LatLng(southWest.latitude - 5, southWest.longitude - 5);
          LatLng searchNE = new LatLng(northEast.latitude + 5, northEast.longitude + 5);
          ParseQuery<ParseObject> altQuery = buildSearchQuery(searchSW, searchNE, search);
          altQuery.setLimit(1);
          altQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
              callback.done(wrapSpots(objects), e);
            }
          });
        } else {
          callback.done(wrapSpots(objects), e);
        }
      }
    });
  }

  /**
   * Copies the server object's fields into this spot and keeps the object for later saves. The
   * object is expected to have a location and a photos list, since both are read without null
   * checks; photo URLs are appended in stored order.
   */
  private void populateFrom(ParseObject parseObject) {
    this.parseObject = parseObject;
    objectId = parseObject.getObjectId();
    name = parseObject.getString("name");
    description = parseObject.getString("description");

    ParseGeoPoint coords = parseObject.getParseGeoPoint("location");
    setLocation(new LatLng(coords.getLatitude(), coords.getLongitude()));
    photos = parseObject.getList("photos");
    for (ParseFile file : photos) {
      fileUrls.add(file.getUrl());
    }
    // The spot is now stored, so its local file list and its uploader are dropped.
    localFiles = null;
    uploader = null;

    // Without an ACL, editable keeps its earlier value.
    ParseACL acl = parseObject.getACL();
    if (acl != null) {
      ParseUser currentUser = ParseUser.getCurrentUser();
      boolean userCanWrite = false;
      if (currentUser != null) {
        userCanWrite = parseObject.getACL().getWriteAccess(currentUser);
      }
      editable = parseObject.getACL().getPublicWriteAccess() || userCanWrite;
    }
  }

  /**
   * On success the callback gets a new Spot with a null error, otherwise null and the error.
   */
  public static void fetchById(String objectId, final FunctionCallback<Spot> callback) {
    fetchParseObject(objectId, new FunctionCallback<ParseObject>() {
      @Override
      public void done(ParseObject parseObject, ParseException e) {
        if (parseObject != null) {
          callback.done(new Spot(parseObject), null);
        } else {
          callback.done(null, e);
        }
      }
    });
  }

  /**
   * Limits each coordinate to the range -180 to 180, so a box that fetchSpots widened past that
   * range is cut back; for example, longitude 178 + 5 = 183 becomes 180. Search text is
   * lower-cased and matched as a substring of "searchFields".
   */
  private static ParseQuery<ParseObject> buildSearchQuery(LatLng sw, LatLng ne, String search) {
    LatLng searchSW = new LatLng(Math.min(Math.max(sw.latitude, -180), 180), Math.min(Math.max(sw.longitude, -180), 180));
    LatLng searchNE = new LatLng(Math.min(Math.max(ne.latitude, -180), 180), Math.min(Math.max(ne.longitude, -180), 180));

    ParseQuery<ParseObject> query = Spot.buildQuery(searchSW, searchNE);
    if (search != null && search.length() > 0) {
      query.whereContains("searchFields", search.toLowerCase());
    }
    return query;
  }

  /**
   * Finds what changed by wrapping the cached object in a new Spot and comparing its values with
   * the current ones, and puts only the fields that differ. If nothing is dirty, the callback runs
   * at once with no error; otherwise saveEventually queues the save. parseObject must already be
   * set.
   */
  private void saveChanges(final SaveCallback callback) {
    Spot oldSpot = new Spot(parseObject);
    if (!oldSpot.getName().equals(getName())) {
      parseObject.put("name", getName());
    }

    if (!oldSpot.getDescription().equals(getDescription())) {
      parseObject.put("description", getDescription());
    }

    // Coordinates are compared exactly, so any change at all in position rewrites the geo point.
    if (oldSpot.getLocation().latitude != getLocation().latitude ||
        oldSpot.getLocation().longitude != getLocation().longitude) {
      ParseGeoPoint geoPoint = new ParseGeoPoint(getLocation().latitude, getLocation().longitude);
      parseObject.put("location", geoPoint);
    }

    if (parseObject.isDirty()) {
      parseObject.saveEventually(new SaveCallback() {
        @Override
        public void done(ParseException e) {
          if (e != null) {
            // if something went wrong, drop the object, so its re-fetched from source.
            parseObject = null;
          }
          callback.done(e);
        }
      });
    } else {
      callback.done(null);
    }
  }

  /**
   * Normalises the result, so the callback gets either an object with a null error or null with
   * the error.
   */
  private static void fetchParseObject(String objectId, final FunctionCallback<ParseObject> callback) {
    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Spot");
    Log.d("FETCH", "Single Spot Fetch");
    query.getInBackground(objectId, new GetCallback<ParseObject>() {
      @Override
      public void done(ParseObject parseObject, ParseException e) {
        if (parseObject != null && e == null) {
          callback.done(parseObject, null);
        } else {
          callback.done(null, e);
        }
      }
    });

  }

  private static List<Spot> wrapSpots(List<ParseObject> objects) {
    // A null result becomes an empty list, so callers never receive null.
    if (objects == null) return new ArrayList<Spot>();

    List<Spot> spots = new ArrayList<Spot>();

    for (ParseObject spot : objects) {
      spots.add(new Spot(spot));
    }
    return spots;
  }

  public String getName() {
    return name;
  }

  public void setLocation(LatLng location) {
    this.location = location;
  }

  public void refresh(final FunctionCallback<Spot> callback) {
    fetchById(objectId, callback);
  }

  /**
   * A new spot, with no objectId, must carry local photos or an Error is thrown; SpotUploader
   * stores it and, on success, this spot takes on the stored object's id and fields. An existing
   * spot saves its changes directly, fetching the server object first if none is cached.
   */
  public void save(final SaveCallback callback) {
    if (objectId == null) {
      if (localFiles == null || localFiles.size() == 0) {
        throw new Error("Can't update spot that doesnt have objectId");
      }
      uploader = SpotUploader.start(this, new FunctionCallback<ParseObject>() {
        @Override
        public void done(ParseObject parseObject, ParseException e) {
          if (parseObject != null) {
            populateFrom(parseObject);
          }
          uploader = null;
          callback.done(e);
        }
      });
    } else {
      if (parseObject == null) {
        fetchParseObject(objectId, new FunctionCallback<ParseObject>() {
          @Override
          public void done(ParseObject parseObject, ParseException e) {
            if (parseObject != null && e == null) {
              Spot.this.parseObject = parseObject;

              saveChanges(callback);
            } else {
              callback.done(e);
            }
          }
        });

      } else {
        saveChanges(callback);
      }
    }
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLocalFiles(List<String> files) {
    this.localFiles = files;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public LatLng getLocation() {
    return location;
  }

  public String getFirstPhotoUrl() {
    return fileUrls.size() >= 1 ? fileUrls.get(0) : null;
  }

  /**
   * A random UUID made for a new spot is checked first, so it keeps being returned even after the
   * spot gains an objectId.
   */
  public String getLocalId() {
    if (localId != null) {
      return localId;
    }
    if (objectId != null && objectId.length() != 0) {
      return objectId;
    }
    localId = UUID.randomUUID().toString();
    return localId;
  }

  public String getShareUrl() {
    // Joins the base link string, "spot/" and the id; null until the spot has been saved.
    return objectId == null ? null : String.format("%sspot/%s", appContext.getString(R.string.SPZ_BASE_LINK_URL), objectId);
  }

  /**
   * Both photo lists are copied into new ArrayLists; local_files is written only when it is
   * non-empty.
   */
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("objId", objectId);
    bundle.putString("name", getName());
    bundle.putString("description", getDescription());
    bundle.putDouble("lat", getLocation().latitude);
    bundle.putDouble("lng", getLocation().longitude);
    bundle.putBoolean("editable", editable);
    bundle.putStringArrayList("files", new ArrayList<String>(fileUrls));
    if (localFiles != null && localFiles.size()> 0) {
      bundle.putStringArrayList("local_files", new ArrayList<String>(localFiles));
    }

    return bundle;
  }

  /**
   * Uploads each local photo as a ParseFile, all started together, then saves the new Spot object
   * with every file once all uploads have succeeded, and reports through the callback before
   * dropping it.
   */
  private static class SpotUploader {
    final String uploaderTag = "spzSpotUploader";
    /**
     * Set by the first failed upload; later successful uploads are then ignored.
     */
    private boolean failed = false;

    /**
     * Synchronized because the upload callbacks add to it; comparing its size with the number of
     * paths decides when to save.
     */
    private List<ParseFile> uploadedFiles = Collections.synchronizedList(new ArrayList<ParseFile>());
    /**
     * Holds every file in path order, including those still uploading, and becomes the saved
     * object's photos list.
     */
    private List<ParseFile> files = new ArrayList<ParseFile>();
    private List<String> filePaths = new ArrayList<String>();
    private ParseException error = null;
    private FunctionCallback<ParseObject> callback;
    private ParseObject spotObject;

    /**
     * Throws an Error when the spot has no local files.
     */
    private SpotUploader(Spot spot, FunctionCallback<ParseObject> callback) {
      this.callback = callback;
      spotObject = createSpotObject(spot);
      filePaths = spot.localFiles;
      if (filePaths == null || filePaths.size() == 0) {
        throw new Error("Can't save spot without photos");
      }
    }

    private SpotUploader startUploads() {
      // A finished uploader has no callback, so starting it again throws.
      if (callback == null) {
        throw new Error("This uploader has already finished - can't save again!");
      }

      for (String path : filePaths) {
        // Each path is a URI string turned into a File, and every file is typed image/jpg.
        final ParseFile file = new ParseFile(new File(URI.create(path)), "image/jpg");
        files.add(file);
        file.saveInBackground(new SaveCallback() {
          @Override
          public void done(ParseException e) {
            if (e != null) {
              error = e;
              Log.d(uploaderTag, "Failed uploading file: " + e.toString());
              // only the first failure reports back; the callback is gone afterwards
              if (!failed) {
                failed = true;
                finish(e);
              }
            } else {
              if (failed) {
                Log.d(uploaderTag, "Failed before, bailing out. ");
                return;
              }
              if (callback == null) {
                throw new Error("Invalid Uploader State: file finished after callback is dead");
              }
              uploadedFiles.add(file);
              saveIfAllUploaded();
            }
          }
        });
      }
      return this;
    }

    public static SpotUploader start(Spot spot, FunctionCallback<ParseObject> callback) {
      SpotUploader uploader = new SpotUploader(spot, callback);
      return uploader.startUploads();
    }

    /**
     * Accepts only spots that have never been stored. When the current user has a server id, the
     * object gets an ACL with public read, write access only for that user, and the user as
     * creator; otherwise no ACL is set.
     */
    private static ParseObject createSpotObject(Spot spot) {
      if (spot.parseObject != null || spot.objectId != null) {
        throw new Error("Only fresh new SPZSpot objects should go through Uploader");
      }
      ParseObject spotObject = new ParseObject("Spot");

      spotObject.put("name", spot.getName());
      spotObject.put("description", spot.getDescription());

      ParseGeoPoint coords = new ParseGeoPoint(spot.getLocation().latitude, spot.getLocation().longitude);
      spotObject.put("location", coords);

      if (ParseUser.getCurrentUser().getObjectId() != null) {
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(false);
        acl.setWriteAccess(ParseUser.getCurrentUser(), true);

        spotObject.setACL(acl);

        spotObject.put("creator", ParseUser.getCurrentUser());
      }
      return spotObject;
    }

    /**
     * Hands over the spot object on success, or null with the error, then clears the callback so
     * later upload results find the uploader finished.
     */
    private void finish(ParseException err) {
      callback.done(err == null ? spotObject : null, err);
      callback = null;
      Log.d(uploaderTag, "Callback executed. We're done");
    }

    /**
     * Runs after each successful upload, and saves only when the count of uploaded files equals
     * the number of paths; for example, with 3 paths the third success triggers the save.
     */
    private void saveIfAllUploaded() {
      Log.d(uploaderTag, String.format("%d / %d Files Uploaded",
          uploadedFiles.size(),
          filePaths.size()));

      if (filePaths.size() == uploadedFiles.size()) {
        Log.d(uploaderTag, "Starting saving the object");
        // in the order of the paths, not of the uploads, so the first photo stays the cover
        spotObject.put("photos", files);
        spotObject.saveEventually(new SaveCallback() {
          @Override
          public void done(ParseException e) {
            if (e != null) {
              error = e;
              Log.d(uploaderTag, "Object save failed: " + e.toString());
            }
            finish(e);
          }
        });
      }
    }
  }
}
