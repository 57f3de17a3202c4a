/*
 * Stand-in backend (see TulipServer): the other members the server holds from its start, read
 * from the plain seed file resources/standin/seed/users.json (with their photos under
 * seed/photos). Cards, search and chat draw on them through Store.users like on any other user.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class SeedUsers {

    static void load(Store store) {
        Map<Integer, Integer> optionIds = optionIds();
        for (JsonElement element : Store.seed("users").getAsJsonArray("users")) {
            JsonObject seed = element.getAsJsonObject();
            Store.User user = store.newUser();
            if (user.id != seed.get("id").getAsInt()) {
                throw new IllegalStateException("seed user ids must run 1, 2, 3, ...: " + seed.get("id"));
            }
            user.phoneNumber = seed.get("phone").getAsString();
            user.name = seed.get("name").getAsString();
            user.genderInteger = seed.get("gender").getAsInt();
            user.seekingGenderInteger = 1 - user.genderInteger;
            user.birthDay = seed.get("birthDay").getAsString();
            user.verified = seed.get("verified").getAsInt();
            user.regionText = seed.get("region").getAsString();
            user.job = seed.get("job").getAsString();
            user.university = seed.get("university").getAsString();
            user.tulipAmount = seed.get("tulips").getAsInt();
            JsonArray essay = seed.getAsJsonArray("essay");
            user.essay = new String[]{essay.get(0).getAsString(), essay.get(1).getAsString(), essay.get(2).getAsString()};
            for (String item : new String[]{"essayStatus", "photoStatus", "infoStatus"}) {
                user.counts.put(item, Store.ITEM_PASSED);
            }
            String file = seed.get("photo").getAsString();
            byte[] photo = resource("/standin/seed/" + file);
            user.photo = new Store.Photo();
            user.photo.large = "/photos/seed/" + file.substring(file.lastIndexOf('/') + 1);
            user.photo.small = user.photo.large;
            store.files.put(user.photo.large, photo);
            // "values": question id -> the number (1, 2, ...) of the option picked
            for (Map.Entry<String, JsonElement> value : seed.getAsJsonObject("values").entrySet()) {
                int question = Integer.parseInt(value.getKey());
                Store.Answer answer = new Store.Answer();
                answer.id = store.nextId();
                answer.optionId = optionIds.get(question) + value.getValue().getAsInt();
                user.answers.put(question, answer);
            }
        }
    }

    /**
     * Question id -> the option id before its first option: options are numbered through the seed
     * value_questions.json in its order, as ValueRoutes numbers them.
     */
    private static Map<Integer, Integer> optionIds() {
        Map<Integer, Integer> before = new HashMap<>();
        int optionId = 0;
        for (JsonElement group : Store.seed("value_questions").getAsJsonArray("groups")) {
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject question = element.getAsJsonObject();
                before.put(question.get("id").getAsInt(), optionId);
                optionId += question.getAsJsonArray("options").size();
            }
        }
        return before;
    }

    static byte[] resource(String path) {
        try (InputStream in = SeedUsers.class.getResourceAsStream(path)) {
            return TulipServer.readAll(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("seed file " + path, e);
        }
    }
}
