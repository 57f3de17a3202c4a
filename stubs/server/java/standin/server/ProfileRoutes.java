/*
 * Stand-in backend (see TulipServer): a member's own profile as the settings screens edit it. The
 * basic info (ProfileModifyActivity), the pending nickname and comment (InfoModifyActivity), the
 * three essay answers (EssayModify/EssayWriteActivity), the album (AlbumUpload/AlbumPhotoViewer,
 * uploads kept as files served back under /static), the selfie checks' settings and the auth
 * photo (SelfieUpdate/SelfieCamera/SelfiePhotoAuthActivity, SelfieAlbumDialog). The option lists
 * (jobs, companies, universities, majors) and the selfie settings are seed data; each edit puts
 * its item (infoStatus, essayStatus) in review, status 2, as the settings screens show it.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileRoutes {

    /** The basic info fields that only a save sets; a user starts without them. */
    public static class Profile {
        public String job = "";
        public String work = "";
        public String university = "";
        public String major = "";
        public String comment = "";
        public Integer education;
        public Integer religion;
        public Integer smoking;
        public Double height;
    }

    static class AlbumPhoto {
        int id;
        String large;
        String small;
        String blur;
        String comment;
    }

    private static final String[] STATUSES = {"verified", "photoStatus", "essayStatus", "infoStatus"};
    private static final int ESSAY_MAX_LENGTH = 600;
    /** Set in Store.User.counts while the user has an auth selfie on file (the Photo's is_auth). */
    static final String AUTH_PHOTO = "authPhoto";

    private final Store store;
    private final Map<Integer, Profile> profiles = new HashMap<>();
    /** Nickname and comment sent from InfoModifyActivity, waiting for review. */
    private final Map<Integer, JsonObject> tempInfos = new HashMap<>();
    /** The answers last sent from EssayWriteActivity, shown back while in review. */
    private final Map<Integer, String[]> essays = new HashMap<>();
    private final Map<Integer, List<AlbumPhoto>> albums = new HashMap<>();
    /** photo id -> ids of the users who reported it. */
    final Map<Integer, List<Integer>> albumReports = new HashMap<>();
    /** The file path of each user's auth selfie, once sent. */
    private final Map<Integer, String> authPhotos = new HashMap<>();

    /** Each server's routes, for tests and a run started by hand to read and set a profile. */
    private static final Map<Store, ProfileRoutes> BY_STORE = new HashMap<>();

    private ProfileRoutes(Store store) {
        this.store = store;
    }

    public static synchronized ProfileRoutes of(Store store) {
        return BY_STORE.get(store);
    }

    /** The user's basic info, made empty if there is none yet. */
    public Profile profile(int userId) {
        synchronized (store) {
            return profiles.computeIfAbsent(userId, id -> new Profile());
        }
    }

    /** The user's album: photo ids in upload order. */
    public List<Integer> albumPhotoIds(int userId) {
        List<Integer> ids = new ArrayList<>();
        synchronized (store) {
            for (AlbumPhoto photo : albums.getOrDefault(userId, new ArrayList<>())) {
                ids.add(photo.id);
            }
        }
        return ids;
    }

    /** The user's essay answers as the settings screens show them. */
    public String[] essay(int userId) {
        synchronized (store) {
            return essayOf(store.users.get(userId)).clone();
        }
    }

    static void register(TulipServer server) {
        ProfileRoutes routes = new ProfileRoutes(server.store);
        synchronized (ProfileRoutes.class) {
            BY_STORE.put(server.store, routes);
        }
        JsonObject options = Store.seed("profile_options");
        JsonObject selfie = Store.seed("selfie_parameters");

        // ProfileModifyActivity
        server.user("GET", "/api/accounts/profile_info/", request -> TulipServer.Response.json(routes.profileJson(request.user)));
        server.user("POST", "/api/accounts/profile_info/", routes::saveProfile);
        server.user("GET", "/api/accounts/job_only_list/", request -> {
            return TulipServer.Response.ok("job_only_list", options.getAsJsonArray("job_only_list"));
        });

        // ProfileModifyMultipleActivity: the option lists, as ProfileOption{id, name, url}
        for (String list : new String[]{"jobs", "works", "universities", "majors"}) {
            JsonArray items = new JsonArray();
            int id = 0;
            for (JsonElement name : options.getAsJsonArray(list)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", ++id);
                item.addProperty("name", name.getAsString());
                item.addProperty("url", "/api/" + list + "/" + id);
                items.add(item);
            }
            server.user("GET", "/api/" + list + "/", request -> TulipServer.Response.json(items));
        }

        // InfoModifyActivity
        server.user("GET", "/api/temp_info/", request -> {
            JsonArray infos = new JsonArray();
            if (routes.tempInfos.containsKey(request.user.id)) {
                infos.add(routes.tempInfos.get(request.user.id));
            }
            return TulipServer.Response.json(infos);
        });
        server.user("POST", "/api/temp_info/", routes::saveTempInfo);
        server.user("PUT", "/api/temp_info/(\\d+)/?", request -> request.pathInt(1) != request.user.id
                ? TulipServer.Response.error(403) : routes.saveTempInfo(request));

        // EssayModifyActivity, EssayWriteActivity
        server.user("GET", "/api/accounts/profile_essay/", request -> {
            String[] answers = routes.essayOf(request.user);
            JsonObject essay = new JsonObject();
            for (int i = 0; i < answers.length; i++) {
                essay.addProperty("question" + (i + 1), answers[i]);
            }
            essay.addProperty("essayStatus", request.user.counts.getOrDefault("essayStatus", 0));
            return TulipServer.Response.json(essay);
        });
        server.user("POST", "/api/accounts/profile_essay/", routes::saveEssayAnswer);

        // AlbumUploadActivity, AlbumPhotoViewerActivity and the albums on the profile screens
        server.user("GET", "/api/accounts/get_album_photo_list/", request -> {
            int owner = request.intParam("match", request.user.id);
            JsonArray list = new JsonArray();
            for (AlbumPhoto photo : routes.albums.getOrDefault(owner, new ArrayList<>())) {
                JsonObject item = new JsonObject();
                item.addProperty("photo_id", photo.id);
                item.addProperty("large_photo_url", request.base + "/static" + photo.large);
                item.addProperty("small_photo_url", request.base + "/static" + photo.small);
                item.addProperty("blur_photo_url", request.base + "/static" + photo.blur);
                item.addProperty("comment", photo.comment);
                list.add(item);
            }
            return TulipServer.Response.ok("album_photo_list", list);
        });
        server.user("POST", "/api/accounts/add_album_photo/", routes::addAlbumPhoto);
        server.user("POST", "/api/accounts/delete_album_photo/", request -> {
            AlbumPhoto photo = routes.albumPhoto(request.user.id, request.intParam("photo_id", -1));
            if (photo == null) {
                return TulipServer.Response.error(404);
            }
            routes.albums.get(request.user.id).remove(photo);
            routes.store.files.remove(photo.large);
            routes.store.files.remove(photo.small);
            routes.store.files.remove(photo.blur);
            return TulipServer.Response.status(0);
        });
        server.user("POST", "/api/accounts/report_album_photo/", request -> {
            int photoId = request.intParam("photo_id", -1);
            for (Map.Entry<Integer, List<AlbumPhoto>> album : routes.albums.entrySet()) {
                if (album.getKey() != request.user.id && routes.albumPhoto(album.getKey(), photoId) != null) {
                    routes.albumReports.computeIfAbsent(photoId, id -> new ArrayList<>()).add(request.user.id);
                    return TulipServer.Response.status(0);
                }
            }
            return TulipServer.Response.error(404);
        });

        // SelfieCameraActivity and SelfieUpdateActivity: the checks' thresholds
        server.user("GET", "/api/accounts/selfie_paramters_android/", request ->
                TulipServer.Response.json(selfie.getAsJsonObject("camera")));
        server.user("GET", "/api/accounts/select_album_paramters/", request ->
                TulipServer.Response.json(selfie.getAsJsonObject("album")));

        // SelfiePhotoAuthActivity sends the auth selfie; SelfieAlbumDialog checks an album photo
        // against it (there must be one on file) or drops it.
        server.user("POST", "/api/accounts/add_auth_photo/", request -> {
            byte[] file = request.files.getOrDefault("small_photo", request.files.getOrDefault("auth_small_photo",
                    request.files.get("auth_large_photo")));
            if (file == null || file.length == 0) {
                return TulipServer.Response.status(1, "no photo");
            }
            routes.dropAuthPhoto(request.user.id);
            String path = "/auth/" + request.user.id + "/" + routes.store.nextId() + ".jpg";
            routes.store.files.put(path, file);
            routes.authPhotos.put(request.user.id, path);
            request.user.counts.put(AUTH_PHOTO, 1);
            return TulipServer.Response.status(0);
        });
        server.user("POST", "/api/accounts/check_auth_photo/", request -> {
            byte[] file = request.files.get("small_photo");
            boolean passed = file != null && file.length > 0 && routes.authPhotos.containsKey(request.user.id);
            return TulipServer.Response.status(passed ? 0 : 1);
        });
        server.user("POST", "/api/accounts/reset_auth_photo/", request -> {
            routes.dropAuthPhoto(request.user.id);
            return TulipServer.Response.status(0);
        });
    }

    private TulipServer.Response saveProfile(TulipServer.Request request) {
        Store.User user = request.user;
        String name = request.param("name", user.name);
        Store.User holder = store.userByName(name);
        if (name == null || name.isEmpty() || (holder != null && holder != user)) {
            return TulipServer.Response.status(1, "the nickname is taken");
        }
        Double height = null;
        if (request.param("height") != null && !request.param("height").isEmpty()) {
            try {
                height = Double.parseDouble(request.param("height"));
            } catch (NumberFormatException e) {
                return TulipServer.Response.status(2, "the height is not a number");
            }
        }
        Profile profile = profiles.computeIfAbsent(user.id, id -> new Profile());
        profile.job = request.param("job", profile.job);
        profile.work = request.param("work", profile.work);
        profile.university = request.param("university", profile.university);
        profile.major = request.param("major", profile.major);
        profile.comment = request.param("comment", profile.comment);
        profile.education = choice(request, "education", profile.education);
        profile.religion = choice(request, "religion", profile.religion);
        profile.smoking = choice(request, "smoking", profile.smoking);
        if (height != null) {
            profile.height = height;
        }
        user.name = name;
        user.birthDay = request.param("birthday", user.birthDay);
        user.counts.put("infoStatus", Store.ITEM_IN_REVIEW);
        return TulipServer.Response.json(statuses(user));
    }

    /** A selector's index; a missing or negative one (nothing chosen) keeps the stored value. */
    private static Integer choice(TulipServer.Request request, String name, Integer stored) {
        int value = request.intParam(name, -1);
        return value < 0 ? stored : Integer.valueOf(value);
    }

    private JsonObject profileJson(Store.User user) {
        Profile profile = profiles.getOrDefault(user.id, new Profile());
        JsonObject json = new JsonObject();
        json.addProperty("name", user.name == null ? "" : user.name);
        json.addProperty("birthday", user.birthDay == null ? "" : user.birthDay);
        json.addProperty("gender", user.genderInteger);
        json.addProperty("job", profile.job);
        json.addProperty("work", profile.work);
        json.addProperty("university", profile.university);
        json.addProperty("major", profile.major);
        json.addProperty("comment", profile.comment);
        json.addProperty("education", profile.education == null ? 0 : profile.education);
        json.addProperty("religion", profile.religion == null ? 0 : profile.religion);
        json.addProperty("smoking", profile.smoking == null ? 0 : profile.smoking);
        json.addProperty("height", profile.height == null ? 0 : profile.height);
        json.addProperty("isEducationNull", profile.education == null);
        json.addProperty("isReligionNull", profile.religion == null);
        json.addProperty("isSmokingNull", profile.smoking == null);
        json.addProperty("isHeightNull", profile.height == null);
        json.addProperty("infoStatus", user.counts.getOrDefault("infoStatus", 0));
        return json;
    }

    private TulipServer.Response saveTempInfo(TulipServer.Request request) {
        String name = request.param("name", "");
        Store.User holder = store.userByName(name);
        if (name.isEmpty() || (holder != null && holder != request.user)) {
            return TulipServer.Response.error(400);
        }
        JsonObject info = new JsonObject();
        info.addProperty("user", request.user.id);
        info.addProperty("name", name);
        info.addProperty("comment", request.param("comment", ""));
        tempInfos.put(request.user.id, info);
        request.user.counts.put("infoStatus", Store.ITEM_IN_REVIEW);
        return TulipServer.Response.json(info);
    }

    /** The answers last sent, else the essay on the profile, else the one written in sign-up. */
    private String[] essayOf(Store.User user) {
        String[] answers = essays.get(user.id);
        if (answers == null) {
            answers = user.essay != null ? user.essay : user.tempEssay;
        }
        return answers == null ? new String[]{"", "", ""} : answers;
    }

    private TulipServer.Response saveEssayAnswer(TulipServer.Request request) {
        Store.User user = request.user;
        int number = request.intParam("questionNumber", 0);
        String answer = request.param("questionAnswer", "");
        if (number < 1 || number > 3) {
            return TulipServer.Response.status(1, "there is no question " + number);
        }
        if (answer.length() > ESSAY_MAX_LENGTH) {
            return TulipServer.Response.status(1, "an answer may be at most " + ESSAY_MAX_LENGTH + " characters");
        }
        String[] answers = essayOf(user).clone();
        answers[number - 1] = answer;
        essays.put(user.id, answers);
        user.counts.put("essayStatus", Store.ITEM_IN_REVIEW);
        return TulipServer.Response.json(statuses(user));
    }

    private TulipServer.Response addAlbumPhoto(TulipServer.Request request) {
        byte[] large = request.files.get("large_photo");
        byte[] small = request.files.get("small_photo");
        byte[] blur = request.files.get("blur_photo");
        if (large == null || small == null || blur == null) {
            return TulipServer.Response.error(400);
        }
        List<AlbumPhoto> album = albums.computeIfAbsent(request.user.id, id -> new ArrayList<>());
        int limit = Store.seed("check_in").get("maxAlbumPhotoNum").getAsInt();
        // AlbumUploadActivity takes any answer as done, so a full album is refused as an error
        if (album.size() >= limit) {
            return TulipServer.Response.error(409);
        }
        AlbumPhoto photo = new AlbumPhoto();
        photo.id = store.nextId();
        String name = "/album/" + request.user.id + "/" + photo.id;
        photo.large = name + "_large.jpg";
        photo.small = name + "_small.jpg";
        photo.blur = name + "_blur.jpg";
        photo.comment = request.param("comment", "");
        store.files.put(photo.large, large);
        store.files.put(photo.small, small);
        store.files.put(photo.blur, blur);
        album.add(photo);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("photo_id", photo.id);
        return TulipServer.Response.json(answer);
    }

    private AlbumPhoto albumPhoto(int owner, int photoId) {
        for (AlbumPhoto photo : albums.getOrDefault(owner, new ArrayList<>())) {
            if (photo.id == photoId) {
                return photo;
            }
        }
        return null;
    }

    private void dropAuthPhoto(int userId) {
        String path = authPhotos.remove(userId);
        if (path != null) {
            store.files.remove(path);
            store.users.get(userId).counts.remove(AUTH_PHOTO);
        }
    }

    /** The review statuses the settings screens store after a save. */
    private static JsonObject statuses(Store.User user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        for (String item : STATUSES) {
            answer.addProperty(item, item.equals("verified") ? user.verified : user.counts.getOrDefault(item, 0));
        }
        return answer;
    }
}
