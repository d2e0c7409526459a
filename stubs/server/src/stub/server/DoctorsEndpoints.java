package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's endpoints for doctors network and consultations (seed-doctors.json): doctor
 * friends and friend invites, inviting doctors and patients, the doctor directory with comments,
 * consult, reward, voice and video orders (consultOrders; payments never complete).
 */
final class DoctorsEndpoints {

    private DoctorsEndpoints() {
    }

    static JsonObject doctor(String accountNo) {
        return find("doctors", "accountNo", accountNo);
    }

    /** An inviteTexts template with {name}, {hospital}, {accountNo} of the doctor filled in. */
    static String text(String key, JsonObject d) {
        return str(obj(store, "inviteTexts"), key).replace("{name}", str(d, "name"))
                .replace("{hospital}", str(d, "hospitalName")).replace("{accountNo}", str(d, "accountNo"));
    }

    static boolean friends(String a, String b) {
        for (JsonObject f : list("doctorFriends")) {
            if (a.equals(str(f, "doctorAccountNo")) && b.equals(str(f, "friendAccountNo"))
                    || b.equals(str(f, "doctorAccountNo")) && a.equals(str(f, "friendAccountNo"))) {
                return true;
            }
        }
        return false;
    }

    static JsonObject setting(String accountNo) {
        return obj(obj(store, "doctorConsultSettings"), accountNo);
    }

    /** The caller's consult order named by orderNo (and orderType when given). */
    static JsonObject order(Map<String, String> p) {
        for (JsonObject o : list("consultOrders")) {
            if (str(o, "orderNo").equals(first(p, "orderNo")) && matches(o, p, "fromAccountNo")) {
                return o;
            }
        }
        return null;
    }

    /** A new unpaid (or, free, paid) order of the caller to a doctor; the reply the pay screen reads. */
    static JsonObject newOrder(Map<String, String> p, String type, String name, double price) {
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", "CO" + (1000 + list("consultOrders").size()));
        o.addProperty("orderType", type);
        o.addProperty("fromAccountNo", first(p, "fromAccountNo"));
        o.addProperty("doctorAccountNo", first(p, "doctorAccountNo"));
        o.addProperty("name", name);
        o.addProperty("price", price);
        o.addProperty("status", price > 0 ? "prepay" : "paid");
        o.addProperty("statusName", price > 0 ? "待支付" : "已支付");
        o.addProperty("createdOn", format(new Date()));
        store.getAsJsonArray("consultOrders").add(o);
        return payment(o);
    }

    static JsonObject payment(JsonObject o) {
        JsonObject r = ack();
        r.addProperty("orderNo", str(o, "orderNo"));
        r.addProperty("orderStatus", str(o, "status"));
        r.addProperty("price", o.get("price").getAsDouble());
        r.addProperty("needPayPrice", o.get("price").getAsDouble());
        r.addProperty("name", str(o, "name"));
        r.addProperty("paymentNo", "P" + str(o, "orderNo"));
        return r;
    }

    /** Cancels a paid, cancellable order of the caller of the given type; null when it is not one of ours. */
    static JsonObject cancel(Map<String, String> p, String type) {
        JsonObject o = order(p);
        if (o == null || !type.equals(str(o, "orderType"))) {
            return null;
        }
        if (!"paid".equals(str(o, "status")) || !"1".equals(str(o, "canBeCancelled"))) {
            return fail("该订单不能取消");
        }
        o.addProperty("status", "cancel");
        o.addProperty("statusName", "已取消");
        o.addProperty("canBeCancelled", 0);
        JsonObject r = ack();
        r.addProperty("message", "订单已取消");
        return r;
    }

    static JsonObject doctorsOf(List<JsonObject> found, Map<String, String> p) {
        return page(found, p, "doctors");
    }

    static void register() {
        // DoctorFriendsActivity: fromAccountNo, doctorName (part of a name), pageNumber, pageSize.
        ENDPOINTS.put("getDoctorFriends", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject d : list("doctors")) {
                if (friends(first(p, "fromAccountNo"), str(d, "accountNo")) && str(d, "name").contains(first(p, "doctorName"))) {
                    found.add(d);
                }
            }
            return doctorsOf(found, p);
        });

        // DoctorInviteRecordDetailActivity posts fromAccountNo too: isFriend then says whether the two are friends.
        // InviteDoctorActivity reads the invite rewards (inviteDoctor).
        Endpoint info = ENDPOINTS.get("getDoctorInfo");
        ENDPOINTS.put("getDoctorInfo", p -> {
            JsonObject r = info.handle(p);
            if ("ACK".equals(str(r, "errorCode"))) {
                r.addProperty("isFriend", friends(first(p, "fromAccountNo"), first(p, "doctorAccountNo")) ? 1 : 0);
                r.add("inviteDoctor", store.getAsJsonArray("inviteRewards").deepCopy());
            }
            return r;
        });

        // DoctorFriendInviteActivity: fromAccountNo, sendType (sms or im), toAccountNo; message = the text to send.
        ENDPOINTS.put("getInviteMsgContent", p -> {
            JsonObject r = ack();
            r.addProperty("message", text("im".equals(first(p, "sendType")) ? "im" : "sms", doctor(first(p, "fromAccountNo"))));
            return r;
        });

        // DoctorFriendInviteActivity (sms): fromAccountNo, mobile, fullName, initDoctorId; the invited doctor
        // shows in the inviter's list (getDoctorApplicationByInvite) until registered.
        ENDPOINTS.put("doctorSendInviteSms", p -> {
            if (!first(p, "mobile").matches("\\d{11}")) {
                return fail("手机号格式不正确");
            }
            JsonObject a = new JsonObject();
            a.addProperty("inviterAccountNo", first(p, "fromAccountNo"));
            a.addProperty("mobile", first(p, "mobile"));
            for (String k : new String[] {"departmentName", "hospitalName", "professional", "rejectReason"}) {
                a.addProperty(k, "");
            }
            a.addProperty("name", first(p, "fullName").isEmpty() ? first(p, "mobile") : first(p, "fullName"));
            a.addProperty("status", "0");
            a.addProperty("statusName", "已邀请");
            store.getAsJsonArray("doctorApplications").add(a);
            return ack();
        });

        // DoctorFriendInviteActivity (im): fromAccountNo, toAccountNo, content; a friend invite to the other doctor.
        ENDPOINTS.put("doctorAddFriend", p -> {
            String to = first(p, "toAccountNo");
            if (doctor(to) == null) {
                return fail("医生不存在");
            }
            if (to.equals(first(p, "fromAccountNo"))) {
                return fail("不能添加自己为好友");
            }
            JsonObject invite = params(p);
            invite.addProperty("inviteId", String.valueOf(8001 + list("doctorFriendInvites").size()));
            invite.addProperty("status", 0);
            store.getAsJsonArray("doctorFriendInvites").add(invite);
            return ack();
        });

        // DoctorInviteRecordDetailActivity: fromAccountNo (the invited doctor), inviteId, status (1 = accept).
        ENDPOINTS.put("updateChatInviteRecordStatus", p -> {
            JsonObject invite = find("doctorFriendInvites", "inviteId", first(p, "inviteId"));
            if (invite == null || !str(invite, "toAccountNo").equals(first(p, "fromAccountNo")) || !"0".equals(str(invite, "status"))) {
                return fail("该邀请已处理");
            }
            invite.addProperty("status", first(p, "status"));
            if ("1".equals(first(p, "status"))) {
                JsonObject f = new JsonObject();
                f.addProperty("doctorAccountNo", str(invite, "toAccountNo"));
                f.addProperty("friendAccountNo", str(invite, "fromAccountNo"));
                store.getAsJsonArray("doctorFriends").add(f);
            }
            return ack();
        });

        ENDPOINTS.put("getDoctorInviteFriendTips", p -> {
            JsonObject r = ack();
            r.addProperty("summary", str(obj(store, "inviteTexts"), "friendTips"));
            return r;
        });

        // InviteActivity: doctorAccountNo, patientAccountNo; the SMS text inviting a patient.
        ENDPOINTS.put("loadInviteContent", p -> {
            JsonObject r = ack();
            r.addProperty("inviteContent", text("patient", doctor(first(p, "doctorAccountNo"))));
            return r;
        });

        // InviteActivity: doctorAccountNo, patientAccountNo, mobile; the invite is kept (there is no SMS gateway).
        ENDPOINTS.put("inviteRegister", p -> {
            if (!first(p, "mobile").matches("\\d{11}")) {
                return fail("手机号格式不正确");
            }
            if (!store.has("patientInvites")) {
                store.add("patientInvites", new JsonArray());
            }
            store.getAsJsonArray("patientInvites").add(params(p));
            return ack();
        });

        // InviteDoctorListActivity: fromAccountNo, pageNumber, pageSize; the doctors it invited and their review state.
        ENDPOINTS.put("getDoctorApplicationByInvite", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : list("doctorApplications")) {
                if (str(a, "inviterAccountNo").equals(first(p, "fromAccountNo"))) {
                    found.add(a);
                }
            }
            return doctorsOf(found, p);
        });

        // PartnerInviteDoctorListActivity: the doctors to invite (pageNumber, pageSize), and the
        // doctors related to the caller as drug seller.
        ENDPOINTS.put("getSpecialInvitationDoctors", p -> doctorsOf(list("specialInvitationDoctors"), p));
        ENDPOINTS.put("getDrugSellerRelateDoctorsByDoctor", p -> {
            List<JsonObject> found = new ArrayList<>();
            JsonElement related = obj(store, "sellerRelatedDoctors").get(first(p, "fromAccountNo"));
            for (JsonElement no : related == null ? new JsonArray() : related.getAsJsonArray()) {
                found.add(doctor(no.getAsString()));
            }
            JsonObject r = ack();
            r.add("doctors", GSON.toJsonTree(found));
            return r;
        });

        // fromAccountNo, patientAccountNo, doctorId: a colleague recommended to a patient.
        ENDPOINTS.put("recommendDoctorToPatient", p -> {
            if (find("doctors", "doctorId", first(p, "doctorId")) == null) {
                return fail("医生不存在");
            }
            if (!store.has("doctorRecommendations")) {
                store.add("doctorRecommendations", new JsonArray());
            }
            store.getAsJsonArray("doctorRecommendations").add(params(p));
            return ack();
        });

        ENDPOINTS.put("getOnlineConsultCities", p -> {
            JsonObject r = ack();
            r.add("provinces", store.getAsJsonArray("onlineConsultCities").deepCopy());
            return r;
        });

        // DoctorIndexDetailActivity: doctorAccountNo; the doctor with its consult settings, diseases and latest comments.
        ENDPOINTS.put("getDoctorJson", p -> {
            JsonObject d = doctor(first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            JsonObject r = withAll(withAll(ack(), d), setting(str(d, "accountNo")));
            JsonArray diseases = new JsonArray();
            for (JsonElement name : r.has("diseases") ? r.getAsJsonArray("diseases") : new JsonArray()) {
                JsonObject one = new JsonObject();
                one.add("diseaseName", name);
                diseases.add(one);
            }
            r.add("diseases", diseases);
            r.add("comments", GSON.toJsonTree(comments(str(d, "accountNo"))));
            return r;
        });

        // CommentsActivity: doctorAccountNo, pageNumber, pageSize; newest first, under "reports".
        ENDPOINTS.put("getDoctorComments", p -> doctor(first(p, "doctorAccountNo")) == null ? fail("医生不存在")
                : page(comments(first(p, "doctorAccountNo")), p, "reports"));

        // ConsultOrderActivity: fromAccountNo, doctorAccountNo; the price of a 24-hour text consult.
        ENDPOINTS.put("getDoctorConsultPrice", p -> {
            JsonObject d = doctor(first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            int chatTimes = setting(str(d, "accountNo")).has("chatTimes") ? setting(str(d, "accountNo")).get("chatTimes").getAsInt() : 0;
            JsonObject r = ack();
            r.addProperty("price", d.get("firstVisitPrice").getAsDouble());
            r.addProperty("chatTimes", chatTimes);
            r.addProperty("chatTimesTip", chatTimes > 0 ? "咨询期间最多可发送" + chatTimes + "条消息" : "");
            r.add("tips", store.getAsJsonArray("consultTips").deepCopy());
            return r;
        });

        // ConsultOrderActivity: fromAccountNo, doctorAccountNo; an order at the doctor's first visit price.
        ENDPOINTS.put("addConsultOrder", p -> {
            JsonObject d = doctor(first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            if (str(setting(str(d, "accountNo")), "avail").startsWith("-")) {
                return fail("该医生未开通在线咨询");
            }
            return newOrder(p, "consult", str(d, "name") + "图文咨询", d.get("firstVisitPrice").getAsDouble());
        });

        ENDPOINTS.put("getPatientConsultRewardListV2", p -> {
            JsonObject r = ack();
            r.add("rewards", store.getAsJsonArray("consultRewards").deepCopy());
            return r;
        });

        // ConsultRewardAddActivity: fromAccountNo, doctorAccountNo, lookupId, content; priced from the stored reward.
        ENDPOINTS.put("addPatientRewardOrder", p -> {
            JsonObject reward = find("consultRewards", "lookupId", first(p, "lookupId"));
            if (reward == null) {
                return fail("请选择心意礼物");
            }
            if (doctor(first(p, "doctorAccountNo")) == null) {
                return fail("医生不存在");
            }
            return newOrder(p, "reward", "心意礼物：" + str(reward, "name"), reward.get("price").getAsDouble());
        });

        // ConsultCommentAddActivity: fromAccountNo, orderNo; the caller's comment on that order.
        ENDPOINTS.put("getCommentDetail", p -> {
            for (JsonObject c : list("doctorComments")) {
                if (str(c, "orderNo").equals(first(p, "orderNo")) && matches(c, p, "fromAccountNo")) {
                    JsonObject r = ack();
                    r.add("commentInfo", c.deepCopy());
                    return r;
                }
            }
            return fail("暂无评价");
        });

        // ConsultCommentAddActivity: fromAccountNo, doctorAccountNo, orderNo, rate (1 to 5), content.
        ENDPOINTS.put("addCommentV2", p -> {
            JsonObject o = order(p);
            if (o == null || !str(o, "doctorAccountNo").equals(first(p, "doctorAccountNo"))) {
                return fail("订单不存在");
            }
            if (!first(p, "rate").matches("[1-5]")) {
                return fail("请选择评分");
            }
            if (find("doctorComments", "orderNo", str(o, "orderNo")) != null) {
                return fail("该订单已评价");
            }
            JsonObject account = account(first(p, "fromAccountNo"));
            JsonObject c = new JsonObject();
            for (String k : new String[] {"doctorAccountNo", "orderNo", "fromAccountNo", "content"}) {
                c.addProperty(k, first(p, k));
            }
            c.addProperty("nickName", account == null ? "匿名" : str(account, "name"));
            c.addProperty("createdOn", format(new Date()));
            c.addProperty("rate", Integer.parseInt(first(p, "rate")));
            store.getAsJsonArray("doctorComments").add(c);
            return ack();
        });

        // VedioOrderListActivity: fromAccountNo, orderType (voiceComm, vedio), status, pageNumber, pageSize.
        chain("getPatientOrders", p -> {
            if (!first(p, "orderType").matches("voiceComm|vedio")) {
                return null;
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject o : list("consultOrders")) {
                if (matches(o, p, "fromAccountNo", "orderType", "status")) {
                    found.add(o);
                }
            }
            return page(found, p, "orders");
        }, fail("订单不存在"));

        // VoiceOrderDetailActivity, VeidoOrderDetailActivity: fromAccountNo, orderNo; the order with its
        // record (chiefComplain, pic1..pic5) and patient.
        chain("getOrderDetail", p -> {
            JsonObject o = order(p);
            if (o == null) {
                return null;
            }
            JsonObject order = o.deepCopy();
            for (int i = 1; i <= 5 && order.has("medicalRecord"); i++) {
                if (!order.getAsJsonObject("medicalRecord").has("pic" + i)) {
                    order.getAsJsonObject("medicalRecord").addProperty("pic" + i, "");
                }
            }
            JsonObject r = ack();
            r.add("order", order);
            return r;
        }, fail("订单不存在"));

        // VedioOrderListActivity: orderNo; what the pay screen needs for an unpaid order.
        chain("getPaymentDetail", p -> {
            JsonObject o = find("consultOrders", "orderNo", first(p, "orderNo"));
            return o == null ? null : "prepay".equals(str(o, "status")) ? payment(o) : fail("该订单无需支付");
        }, fail("订单不存在"));

        chain("cancelOrder", p -> cancel(p, "vedio"), fail("订单不存在"));
        ENDPOINTS.put("patientCancelVoiceCommOrder", p -> {
            JsonObject r = cancel(p, "voiceComm");
            return r == null ? fail("订单不存在") : r;
        });
    }

    /** The doctor's comments, newest first. */
    static List<JsonObject> comments(String doctorAccountNo) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : list("doctorComments")) {
            if (doctorAccountNo.equals(str(c, "doctorAccountNo"))) {
                found.add(c);
            }
        }
        found.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
        return found;
    }
}
