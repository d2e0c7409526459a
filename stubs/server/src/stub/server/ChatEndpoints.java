package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The stand-in's endpoints for messages and chat. Store (seed-chat.json): chats (doctor and
 * patient, avail, endTime, chatRemainTimes), msgTemplates (doctorId -1: everyone's, not
 * deletable), pushMessages (per accountNo, read flag), questions (more paid voice questions besides
 * StoreEndpoints' storeQuestions; answered ones carry voiceUrl, seconds, latestAnswerTime and status
 * replied); added here: paidAnswers, patientNotices, systemErrorLogs. A chat picture patient
 * p20001 sent earlier is served at /media/img/p20001/tongue.png (where ShowImageActivity
 * downloads chat pictures from), and the seeded answers' recordings at their voiceUrl.
 */
final class ChatEndpoints {

    private ChatEndpoints() {
    }

    static void register() {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            uploads.put("/media/img/p20001/tongue.png", png.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The seeded answers' recordings: AMR files of silence, one no-data frame per 20 ms.
        for (JsonObject q : list("storeQuestions")) {
            if (q.has("voiceUrl")) {
                byte[] amr = Arrays.copyOf("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 6 + 50 * q.get("seconds").getAsInt());
                Arrays.fill(amr, 6, amr.length, (byte) 0x7C);
                uploads.put(str(q, "voiceUrl"), amr);
            }
        }

        // ConversationFragment: fromAccountNo; the chats the account takes part in.
        ENDPOINTS.put("getMyChats", p -> {
            JsonArray chats = new JsonArray();
            for (JsonObject c : list("chats")) {
                if (first(p, "fromAccountNo").equals(str(c, "fromAccountNo")) || first(p, "fromAccountNo").equals(str(c, "toAccountNo"))) {
                    chats.add(c.deepCopy());
                }
            }
            JsonObject r = ack();
            r.add("chats", chats);
            return r;
        });

        // ChatActivity: fromAccountNo, toAccountNo; the chat between them as top-level ChatVO fields.
        ENDPOINTS.put("getChatVO2", p -> {
            JsonObject c = chat(first(p, "fromAccountNo"), first(p, "toAccountNo"));
            return c == null ? fail("会话不存在") : withAll(ack(), c);
        });

        // ChatActivity, after the first message sent: fromAccountNo, doctorAccountNo (the other party).
        ENDPOINTS.put("updateChatStartTime", p -> {
            JsonObject c = chat(first(p, "fromAccountNo"), first(p, "doctorAccountNo"));
            if (c == null) {
                return fail("会话不存在");
            }
            c.addProperty("startTime", format(new Date()));
            return ack();
        });

        // ChatActivity, each message sent: fromAccountNo, toAccountNo; one message less in the chat,
        // which ends (avail 0) when none is left.
        ENDPOINTS.put("minusChatRemindTimes", p -> {
            JsonObject c = chat(first(p, "fromAccountNo"), first(p, "toAccountNo"));
            if (c == null) {
                return fail("会话不存在");
            }
            c.addProperty("chatRemainTimes", Math.max(0, c.get("chatRemainTimes").getAsInt() - 1));
            if (c.get("chatRemainTimes").getAsInt() == 0) {
                c.addProperty("avail", 0);
            }
            JsonObject r = ack();
            r.add("chatRemainTimes", c.get("chatRemainTimes"));
            return r;
        });

        // ChatActivity (tv_startchat on an ended chat): fromAccountNo (doctor), patientAccountNo; their
        // chat is available again for a day with its replies anew; result is the new end time.
        ENDPOINTS.put("doctorStartChat", p -> {
            JsonObject c = chat(first(p, "fromAccountNo"), first(p, "patientAccountNo"));
            if (c == null) {
                return fail("会话不存在");
            }
            c.addProperty("avail", 2);
            c.addProperty("endTime", format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
            c.addProperty("chatRemainTimes", 20);
            JsonObject r = ack();
            r.add("result", c.get("endTime"));
            return r;
        });

        // VoiceRocordActivity: fromAccountNo (patient), toAccountNo (doctor); opens their chat.
        ENDPOINTS.put("addChatV2", p -> {
            JsonObject c = chat(first(p, "fromAccountNo"), first(p, "toAccountNo"));
            if (c == null) {
                c = new JsonObject();
                c.addProperty("chatId", list("chats").size() + 1);
                c.addProperty("fromAccountNo", first(p, "toAccountNo"));
                c.addProperty("toAccountNo", first(p, "fromAccountNo"));
                c.addProperty("chatRemainTimes", 20);
                store.getAsJsonArray("chats").add(c);
            }
            c.addProperty("avail", 2);
            JsonObject r = ack();
            r.add("chatId", c.get("chatId"));
            return r;
        });

        ENDPOINTS.put("addAppSystemErrorLog", p -> {
            JsonObject rec = params(p);
            rec.addProperty("time", format(new Date()));
            added("systemErrorLogs").add(rec);
            return ack();
        });

        // MessageGroupActivity: doctorAccountNo; everyone's templates and the doctor's own.
        ENDPOINTS.put("getDoctorMsgTemplates", p -> {
            JsonArray templates = new JsonArray();
            for (JsonObject t : list("msgTemplates")) {
                if (str(t, "doctorId").equals("-1") || str(t, "doctorAccountNo").equals(first(p, "doctorAccountNo"))) {
                    templates.add(t.deepCopy());
                }
            }
            JsonObject r = ack();
            r.add("templates", templates);
            return r;
        });

        // NameEditActivity: doctorAccountNo, content, groupId (1 quick reply, 2 inquiry).
        ENDPOINTS.put("addDoctorMsgTemplates", p -> {
            JsonObject doctor = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (doctor == null) {
                return fail("医生不存在");
            }
            if (first(p, "content").isEmpty()) {
                return fail("请填写快捷回复模板的内容");
            }
            int id = 0;
            for (JsonObject t : list("msgTemplates")) {
                id = Math.max(id, t.get("templateId").getAsInt());
            }
            JsonObject t = new JsonObject();
            t.addProperty("templateId", id + 1);
            t.addProperty("groupId", first(p, "groupId").equals("2") ? 2 : 1);
            t.add("doctorId", doctor.get("doctorId"));
            t.addProperty("doctorAccountNo", first(p, "doctorAccountNo"));
            t.addProperty("content", first(p, "content"));
            store.getAsJsonArray("msgTemplates").add(t);
            return message(ack(), "添加成功");
        });

        // MessageGroupActivity: templateId, doctorAccountNo; only the doctor's own.
        ENDPOINTS.put("delDoctorMsgTemplates", p -> {
            for (JsonObject t : list("msgTemplates")) {
                if (str(t, "templateId").equals(first(p, "templateId")) && str(t, "doctorAccountNo").equals(first(p, "doctorAccountNo"))) {
                    store.getAsJsonArray("msgTemplates").remove(t);
                    return message(ack(), "删除成功");
                }
            }
            return fail("该快捷回复不可以删除");
        });

        // NameEditActivity (broadcast): doctorAccountNo, content; a notice to each of the doctor's patients.
        ENDPOINTS.put("notifyDoctorPatient", p -> {
            if (first(p, "content").isEmpty()) {
                return fail("通知内容不可以为空");
            }
            JsonObject rec = params(p);
            rec.addProperty("patients", patientsOf(first(p, "doctorAccountNo")).size());
            rec.addProperty("time", format(new Date()));
            added("patientNotices").add(rec);
            return ack();
        });

        // PushMessageListActivity: fromAccountNo, pageNumber, pageSize; newest first.
        ENDPOINTS.put("getPushMessages", p -> {
            if (account(first(p, "fromAccountNo")) == null) {
                return fail("账号不存在");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject m : list("pushMessages")) {
                if (str(m, "accountNo").equals(first(p, "fromAccountNo"))) {
                    found.add(m);
                }
            }
            found.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
            return page(found, p, "pushMessages");
        });

        // PushMessageListActivity: fromAccountNo; all its messages read.
        ENDPOINTS.put("readPushMessage", p -> {
            for (JsonObject m : list("pushMessages")) {
                if (str(m, "accountNo").equals(first(p, "fromAccountNo"))) {
                    m.addProperty("read", 1);
                }
            }
            return ack();
        });

        // VoiceRocordActivity, VoiceResultActivty: questionId; chatStatus 1 when the patient is
        // already the doctor's (open a chat), 0 otherwise (add the patient first).
        ENDPOINTS.put("getQuestionDetail", p -> {
            JsonObject q = question("questionId", first(p, "questionId"));
            if (q == null) {
                return fail("问题不存在");
            }
            JsonObject r = ack();
            r.addProperty("chatStatus", isPatientOf(str(q, "patientAccountNo"), str(q, "doctorAccountNo")) ? 1 : 0);
            r.add("question", bean(q));
            return r;
        });

        // VoiceRocordActivity: doctorAccountNo, questionId, voiceUrl, seconds.
        ENDPOINTS.put("addAnswer", p -> {
            JsonObject q = question("questionId", first(p, "questionId"));
            if (q == null || !str(q, "doctorAccountNo").equals(first(p, "doctorAccountNo"))) {
                return fail("问题不存在");
            }
            if (q.has("voiceUrl")) {
                return fail("该问题已回复");
            }
            if (first(p, "voiceUrl").isEmpty()) {
                return fail("请录制语音");
            }
            q.addProperty("voiceUrl", first(p, "voiceUrl"));
            q.addProperty("seconds", Integer.parseInt(first(p, "seconds")));
            q.addProperty("latestAnswerTime", format(new Date()));
            q.addProperty("status", "replied");
            JsonObject r = ack();
            r.addProperty("errorMsg", "回复成功");
            return r;
        });

        // RecordVoiceAnswerDialogActivity: doctorAccountNo, patientAccountNo, voiceUrl, seconds.
        ENDPOINTS.put("addPaidAnswer", p -> {
            if (!isPatientOf(first(p, "patientAccountNo"), first(p, "doctorAccountNo"))) {
                return fail("患者不存在");
            }
            if (first(p, "voiceUrl").isEmpty()) {
                return fail("请录制语音");
            }
            JsonObject rec = params(p);
            rec.addProperty("time", format(new Date()));
            added("paidAnswers").add(rec);
            return ack();
        });

        // VoiceRocordActivity: patientAccountNo, doctorAccountNo; the asking patient becomes the doctor's.
        ENDPOINTS.put("addDoctorPatientByAccountNo", p -> {
            String patient = first(p, "patientAccountNo");
            String doctor = first(p, "doctorAccountNo");
            JsonObject q = question("patientAccountNo", patient);
            if (q == null || find("doctors", "accountNo", doctor) == null) {
                return fail("患者不存在");
            }
            if (!isPatientOf(patient, doctor)) {
                JsonObject rec = new JsonObject();
                rec.addProperty("accountNo", patient);
                rec.addProperty("fullName", str(q, "nickName"));
                rec.addProperty("pic", str(q, "patientPic"));
                rec.addProperty("guest", 0);
                rec.addProperty("doctorAccountNo", doctor);
                store.getAsJsonArray("patients").add(rec);
            }
            return ack();
        });

        // VoiceRocordActivity, RecordVoiceAnswerDialogActivity (picType=vedio), ForumPostActivity (picType=topic):
        // stored like uploadServlet, but kept and answered (result) as the path /media/<picType>/<n>.<ext>, which
        // the readers put a host in front of (the voice readers take the file name as its fourth part).
        ENDPOINTS.put("uploadPic", p -> {
            JsonObject r = ENDPOINTS.get("uploadServlet").handle(p);
            if (r.has("path")) {
                String path = "/media/" + first(p, "picType") + str(r, "path").substring("/upload".length());
                uploads.put(path, uploads.remove(str(r, "path")));
                r.addProperty("result", path);
                r.addProperty("path", path);
                r.remove("url");
            }
            return r;
        });

        // Not called by the app: the patient's app starting a call (videoCalls by detailId, voiceCalls
        // by orderNo), which the doctor's app then loads on the incoming-call push.
        ENDPOINTS.put("patientStartCall", p -> {
            JsonObject call = obj(store, first(p, "detailId").isEmpty() ? "voiceCalls" : "videoCalls")
                    .getAsJsonObject(first(p, "detailId", "orderNo"));
            if (call == null) {
                return fail("通话不存在");
            }
            call.addProperty("callingTime", format(new Date()));
            return ack();
        });
    }

    /**
     * The first paid question whose key is value: those PayAdviceActivity lists (StoreEndpoints'
     * storeQuestions, when present), then this area's.
     */
    static JsonObject question(String key, String value) {
        JsonObject q = find("storeQuestions", key, value);
        return q != null ? q : find("questions", key, value);
    }

    /** A paid question as QuestionsBean reads it: with its doctor, and its comment (empty until the patient rates the answer). */
    static JsonObject bean(JsonObject q) {
        JsonObject question = q.deepCopy();
        question.add("doctor", find("doctors", "accountNo", str(q, "doctorAccountNo")).deepCopy());
        if (!question.has("comment")) {
            question.add("comment", new JsonObject());
        }
        return question;
    }

    /** The chat between a and b, whichever of them started it. */
    static JsonObject chat(String a, String b) {
        for (JsonObject c : list("chats")) {
            if (a.equals(str(c, "fromAccountNo")) && b.equals(str(c, "toAccountNo"))
                    || b.equals(str(c, "fromAccountNo")) && a.equals(str(c, "toAccountNo"))) {
                return c;
            }
        }
        return null;
    }

    static boolean isPatientOf(String patient, String doctor) {
        for (JsonObject o : list("patients")) {
            if (patient.equals(str(o, "accountNo")) && doctor.equals(str(o, "doctorAccountNo"))) {
                return true;
            }
        }
        return false;
    }

    /** The store's array name, made on first use. */
    static JsonArray added(String name) {
        if (!store.has(name)) {
            store.add(name, new JsonArray());
        }
        return store.getAsJsonArray(name);
    }

    static JsonObject message(JsonObject r, String message) {
        r.addProperty("message", message);
        return r;
    }
}
