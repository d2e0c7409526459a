package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The stand-in's endpoints for patient education and forum. */
final class ContentEndpoints {

    private ContentEndpoints() {
    }

    static int seq = 9000;

    static void register() {
        // PatientEducationCatalogActivity: {"catalogs":[{catalogId,catalogName}]}.
        ENDPOINTS.put("getPatientEducationCatalogs", p -> {
            JsonObject r = ack();
            r.add("catalogs", store.getAsJsonArray("patientEducationCatalogs").deepCopy());
            return r;
        });
        // PatientEducationArticleActivity: catalogId, pageNumber; the catalog's articles.
        ENDPOINTS.put("loadArticleList", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : list("educationArticles")) {
                if (matches(a, p, "catalogId")) {
                    found.add(a);
                }
            }
            return page(found, p, "articles");
        });
        // PatientEducationActivity: doctorAccountNo, pageNumber; the doctor's own articles, newest first.
        ENDPOINTS.put("getDoctorArticles", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : list("doctorArticles")) {
                if (str(a, "doctorAccountNo").equals(first(p, "doctorAccountNo", "fromAccountNo"))) {
                    found.add(0, a);
                }
            }
            return page(found, p, "articles");
        });
        // The article editors: fromAccountNo, title, content (text, url, or the system article's
        // id), contentType ("", url, system), articleId (an edit); result = the article's id.
        ENDPOINTS.put("saveArticle", p -> {
            if (first(p, "title").isEmpty()) {
                return fail("请输入文章标题");
            }
            JsonObject a = null;
            for (JsonObject o : list("doctorArticles")) {
                if (str(o, "articleId").equals(first(p, "articleId")) && str(o, "doctorAccountNo").equals(first(p, "fromAccountNo"))) {
                    a = o;
                }
            }
            if (a == null) {
                a = new JsonObject();
                a.addProperty("articleId", ++seq);
                a.addProperty("doctorAccountNo", first(p, "fromAccountNo"));
                store.getAsJsonArray("doctorArticles").add(a);
            }
            String type = first(p, "contentType");
            a.addProperty("title", first(p, "title"));
            a.addProperty("contentType", type);
            a.addProperty(type.equals("url") ? "sourceUrl" : type.equals("system") ? "partnerId" : "content", p.getOrDefault("content", ""));
            a.addProperty("createdOn", format(new Date()));
            JsonObject r = ack();
            r.addProperty("message", "保存成功");
            r.addProperty("result", str(a, "articleId"));
            return r;
        });
        ENDPOINTS.put("delArticle", p -> {
            List<JsonObject> articles = list("doctorArticles");
            boolean gone = articles.removeIf(a -> str(a, "articleId").equals(first(p, "articleId"))
                    && str(a, "doctorAccountNo").equals(first(p, "fromAccountNo")));
            store.add("doctorArticles", GSON.toJsonTree(articles));
            return gone ? ack() : fail("文章不存在");
        });
        // PatientEducationNewActivity: fromAccountNo, objectType, articleId, title, articleUrl, pic, userJson, remind.
        ENDPOINTS.put("savePatientEducation", p -> {
            if (first(p, "userJson").isEmpty()) {
                return fail("请选择患者");
            }
            JsonObject e = params(p);
            e.addProperty("doctorAccountNo", first(p, "fromAccountNo"));
            e.add("userJson", com.google.gson.JsonParser.parseString(p.get("userJson")));
            JsonObject doctor = find("doctors", "accountNo", first(p, "fromAccountNo"));
            e.addProperty("doctorId", doctor == null ? 0 : doctor.get("doctorId").getAsLong());
            if (!first(p, "articleId").matches("\\d+")) {
                e.remove("articleId");
            }
            e.addProperty("sendDate", format(new Date()));
            e.addProperty("status", 2);
            store.getAsJsonArray("patientEducations").add(e);
            return ack();
        });
        // PatientEducationActivity (objectType notice), PatientEducationHistoryActivity: fromAccountNo, pageNumber; newest first.
        ENDPOINTS.put("getDoctorPatientEducations", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject e : list("patientEducations")) {
                if (str(e, "doctorAccountNo").equals(first(p, "fromAccountNo")) && matches(e, p, "objectType")) {
                    found.add(0, e);
                }
            }
            return page(found, p, "educations");
        });
        // getDoctorPatientTagNum (PatientEducationSelectGroupActivity) is the patients area's.
        // ForumPostActivity's picture (uploadPic, picType=topic) is stored by the chat area's uploadPic.

        ENDPOINTS.put("getTopicGroups", p -> {
            JsonObject r = ack();
            r.add("topicGroups", store.getAsJsonArray("topicGroups").deepCopy());
            return r;
        });
        // ForumListActivity: groupId, pageNumber, pageSize; newest first, without replies.
        ENDPOINTS.put("getTopics", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : list("topics")) {
                if (matches(t, p, "groupId")) {
                    found.add(0, topic(t, null));
                }
            }
            return page(found, p, "topics");
        });
        // ForumDetailActivity: topicId; {"topic":{...},"replies":[...]}.
        ENDPOINTS.put("getTopicDetail", p -> {
            JsonObject t = find("topics", "topicId", first(p, "topicId"));
            if (t == null) {
                return fail("话题不存在");
            }
            JsonObject r = ack();
            r.add("topic", topic(t, null));
            r.add("replies", t.getAsJsonArray("replies").deepCopy());
            return r;
        });
        // ForumDetailActivity: topicId, content, fromAccountNo.
        ENDPOINTS.put("addReplyV2", p -> {
            JsonObject t = find("topics", "topicId", first(p, "topicId"));
            if (t == null) {
                return fail("话题不存在");
            }
            if (first(p, "content").isEmpty()) {
                return fail("回复内容不能为空");
            }
            JsonObject reply = author(p);
            reply.addProperty("topicId", str(t, "topicId"));
            reply.addProperty("content", first(p, "content"));
            t.getAsJsonArray("replies").add(reply);
            t.addProperty("replyNum", String.valueOf(t.getAsJsonArray("replies").size()));
            t.addProperty("lastReplyTime", str(reply, "createdOn"));
            return ack();
        });
        // ForumPostActivity: content, fromAccountNo, pic1, pic2, groupId.
        ENDPOINTS.put("addTopicV2", p -> {
            if (first(p, "content").length() < 10) {
                return fail("发帖内容不得少于10个字符");
            }
            JsonObject t = author(p);
            t.addProperty("topicId", String.valueOf(++seq));
            t.addProperty("groupId", first(p, "groupId").matches("-?\\d+") ? Integer.parseInt(first(p, "groupId")) : -1);
            for (String k : new String[] {"content", "pic1", "pic2"}) {
                t.addProperty(k, first(p, k).equals("null") ? "" : first(p, k));
            }
            t.addProperty("replyNum", "0");
            t.addProperty("lastReplyTime", "");
            t.add("replies", new JsonArray());
            store.getAsJsonArray("topics").add(t);
            JsonObject r = ack();
            r.addProperty("result", str(t, "topicId"));
            return r;
        });
        // ForumMessageActivity: fromAccountNo; topics the account wrote or replied to, read "Y"/"N".
        ENDPOINTS.put("getMyTopics", p -> {
            String me = first(p, "fromAccountNo");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : list("topics")) {
                boolean mine = str(t, "accountNo").equals(me);
                for (JsonElement r : t.getAsJsonArray("replies")) {
                    mine |= str(r.getAsJsonObject(), "accountNo").equals(me);
                }
                if (mine) {
                    found.add(0, topic(t, reads(me).contains(GSON.toJsonTree(str(t, "topicId"))) ? "Y" : "N"));
                }
            }
            return page(found, p, "topics");
        });
        ENDPOINTS.put("readTopic", p -> {
            if (find("topics", "topicId", first(p, "topicId")) == null) {
                return fail("话题不存在");
            }
            JsonArray read = reads(first(p, "fromAccountNo"));
            if (!read.contains(GSON.toJsonTree(first(p, "topicId")))) {
                read.add(first(p, "topicId"));
            }
            return ack();
        });
    }

    /** A copy of a topic without its replies, with read when given. */
    static JsonObject topic(JsonObject t, String read) {
        JsonObject c = t.deepCopy();
        c.remove("replies");
        if (read != null) {
            c.addProperty("read", read);
        }
        return c;
    }

    /** The topics an account has read (topicReads: accountNo -> [topicId]). */
    static JsonArray reads(String accountNo) {
        JsonObject all = obj(store, "topicReads");
        if (!all.has(accountNo)) {
            all.add(accountNo, new JsonArray());
        }
        return all.getAsJsonArray(accountNo);
    }

    /** A new post by p's fromAccountNo: accountNo, accountType, nickName (the doctor's name), createdOn. */
    static JsonObject author(java.util.Map<String, String> p) {
        JsonObject doctor = find("doctors", "accountNo", first(p, "fromAccountNo"));
        JsonObject o = new JsonObject();
        o.addProperty("accountNo", first(p, "fromAccountNo"));
        o.addProperty("accountType", first(p, "fromAccountType"));
        o.addProperty("nickName", doctor == null ? "" : str(doctor, "name"));
        o.addProperty("accountPic", doctor == null ? "" : str(doctor, "pic"));
        o.addProperty("createdOn", format(new Date()));
        return o;
    }
}
