/*
 * Stand-in backend (see TulipServer): photo uploads (multipart, see Multipart), kept in memory and
 * served back under /static/. The sign-up photo (PhotoActivity) is a "temp" photo until a review
 * makes it the profile's (Store.confirm); a photo step's upload moves the user on to the location
 * step.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PhotoRoutes {

    static void register(TulipServer server) {
        Store store = server.store;

        server.anon("GET", "/static(/.+)", request -> {
            byte[] file = store.files.get(request.match.group(1));
            return file == null ? TulipServer.Response.error(404) : TulipServer.Response.bytes("image/jpeg", file);
        });

        // PhotoActivity
        server.user("POST", "/api/temp_photo_app/", request -> {
            Store.User user = request.user;
            Store.Photo photo = savePhoto(store, user, request, false);
            if (photo == null) {
                return TulipServer.Response.error(400);
            }
            deletePhoto(store, user.tempPhoto);
            user.tempPhoto = photo;
            if (user.verified == SignupRoutes.PHOTO) {
                user.verified = SignupRoutes.LOCATION;
            }
            return TulipServer.Response.json(photoJson(request, user, photo));
        });

        server.user("GET", "/api/temp_photo/", request -> {
            JsonArray photos = new JsonArray();
            if (request.user.tempPhoto != null) {
                photos.add(photoJson(request, request.user, request.user.tempPhoto));
            }
            return TulipServer.Response.json(photos);
        });

        server.user("DELETE", "/api/temp_photo/(\\d+)/?", request -> {
            if (request.pathInt(1) != request.user.id) {
                return TulipServer.Response.error(403);
            }
            deletePhoto(store, request.user.tempPhoto);
            request.user.tempPhoto = null;
            return TulipServer.Response.status(0);
        });

        // SelfieResultDialog, SelfieAlbumDialog, PhotoModifyActivity: a new profile photo, in
        // review until an operator passes it. From the selfie step (5) the user goes on to the
        // location step.
        server.user("POST", "/api/accounts/profile_photo/", request -> {
            Store.User user = request.user;
            Store.Photo photo = savePhoto(store, user, request, "true".equals(request.param("is_selfie")));
            if (photo == null) {
                return TulipServer.Response.error(400);
            }
            deletePhoto(store, user.photo);
            user.photo = photo;
            user.counts.put("photoStatus", Store.ITEM_IN_REVIEW);
            if (user.verified == SignupRoutes.SELFIE) {
                user.verified = SignupRoutes.LOCATION;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("verified", user.verified);
            for (String item : new String[]{"photoStatus", "essayStatus", "infoStatus"}) {
                answer.addProperty(item, user.counts.getOrDefault(item, 0));
            }
            answer.addProperty("smallPhoto1", request.base + "/static" + photo.small);
            return TulipServer.Response.json(answer);
        });

        server.user("GET", "/api/accounts/profile_photo/", request ->
                TulipServer.Response.json(photoJson(request, request.user, request.user.photo)));
    }

    /** Keeps the posted photo1 (large) and smallPhoto1 (small); null if one is missing. */
    private static Store.Photo savePhoto(Store store, Store.User user, TulipServer.Request request, boolean selfie) {
        byte[] large = request.files.get("photo1");
        byte[] small = request.files.get("smallPhoto1");
        if (large == null || small == null) {
            return null;
        }
        String name = "/photos/" + user.id + "/" + store.nextId();
        Store.Photo photo = new Store.Photo();
        photo.large = name + "_large.jpg";
        photo.small = name + "_small.jpg";
        photo.selfie = selfie;
        store.files.put(photo.large, large);
        store.files.put(photo.small, small);
        return photo;
    }

    private static void deletePhoto(Store store, Store.Photo photo) {
        if (photo != null) {
            store.files.remove(photo.large);
            store.files.remove(photo.small);
        }
    }

    /** The Photo the app reads; smallPhoto1 is "" while there is no photo. */
    private static JsonObject photoJson(TulipServer.Request request, Store.User user, Store.Photo photo) {
        JsonObject json = new JsonObject();
        json.addProperty("user", user.id);
        json.addProperty("smallPhoto1", photo == null ? "" : request.base + "/static" + photo.small);
        json.addProperty("photoStatus", user.counts.getOrDefault("photoStatus", 0));
        json.addProperty("is_auth", user.counts.containsKey(ProfileRoutes.AUTH_PHOTO));
        json.addProperty("is_selfie", photo != null && photo.selfie);
        return json;
    }
}
