package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's endpoints for money (seed-money.json). An account's balance is the sum of its
 * balanceLogs ("add" minus "minus"); withdrawals and transfers add logs. Payments never complete:
 * recharge only creates an unpaid order.
 */
final class MoneyEndpoints {

    private MoneyEndpoints() {
    }

    static void register() {
        // BalanceActivity, TransferActivity, BankcardChooseActivity: doctorAccountNo.
        ENDPOINTS.put("getDoctorAccountBalance", p -> {
            String no = first(p, "doctorAccountNo", "fromAccountNo");
            JsonObject a = account(no) != null ? account(no) : find("doctors", "accountNo", no);
            if (a == null) {
                return fail("账号不存在");
            }
            BigDecimal income = BigDecimal.ZERO;
            for (JsonObject log : logsOf(no)) {
                income = income.add(str(log, "optType").equals("add") ? new BigDecimal(str(log, "price")) : BigDecimal.ZERO);
            }
            JsonObject r = ack();
            r.addProperty("accountBalance", money(balance(no)));
            r.addProperty("totalIncome", money(income));
            r.add("bankAccounts", cardsOf(no));
            r.addProperty("availWithdraw", true);
            r.addProperty("withdrawTip", "提现申请提交后1-3个工作日到账");
            r.addProperty("withdrawDaysTip", "预计1-3个工作日到账");
            r.addProperty("weixinBinded", a.has("weixinBinded") ? a.get("weixinBinded").getAsInt() : 0);
            r.addProperty("wxNickname", str(a, "wxNickname"));
            r.addProperty("withdrawWay", str(a, "withdrawWay"));
            r.add("moneyRewards", store.get("moneyRewards").deepCopy());
            return r;
        });

        // BalanceDetailActivity: fromAccountNo, pageNumber, pageSize; newest first, each with the balance after it.
        ENDPOINTS.put("getDoctorBalanceLogs", p -> {
            String no = first(p, "fromAccountNo");
            List<JsonObject> logs = new ArrayList<>();
            BigDecimal running = BigDecimal.ZERO;
            for (JsonObject log : logsOf(no)) {
                running = running.add(signed(log));
                JsonObject copy = log.deepCopy();
                copy.addProperty("accountBalance", money(running));
                logs.add(copy);
            }
            Collections.reverse(logs);
            JsonObject r = page(logs, p, "balanceLogs");
            r.addProperty("closeCommisionPush", pushClosed().contains(no) ? 1 : 0);
            return r;
        });

        ENDPOINTS.put("getCloseCommissionPushInfo", p -> {
            JsonObject r = ack();
            r.addProperty("result", str(store, "commissionPushInfo"));
            return r;
        });

        ENDPOINTS.put("updateCloseCommissionPush", p -> {
            if (!pushClosed().contains(first(p, "fromAccountNo"))) {
                store.getAsJsonArray("commissionPushClosed").add(first(p, "fromAccountNo"));
            }
            return ack();
        });

        // BalanceStatActivity: doctorAccountNo, dateType (thisMonth, lastMonth, thisYear); per drug
        // kind its drugs' quantities and commissions, then the total (HJ).
        ENDPOINTS.put("getDoctorPrescriptionDrugStat", p -> {
            Calendar now = Calendar.getInstance();
            Map<String, JsonObject> kinds = new LinkedHashMap<>();
            BigDecimal all = BigDecimal.ZERO;
            for (JsonObject s : list("drugStats")) {
                int ago = s.get("monthsAgo").getAsInt();
                Calendar month = Calendar.getInstance();
                month.add(Calendar.MONTH, -ago);
                String type = first(p, "dateType");
                boolean in = type.equals("thisMonth") ? ago == 0 : type.equals("lastMonth") ? ago == 1
                        : type.equals("thisYear") && month.get(Calendar.YEAR) == now.get(Calendar.YEAR);
                if (!in || !str(s, "accountNo").equals(first(p, "doctorAccountNo"))) {
                    continue;
                }
                JsonObject kind = kinds.computeIfAbsent(str(s, "itemType"), t -> group(str(s, "itemName"), t));
                JsonObject item = null;
                for (int i = 0; i < kind.getAsJsonArray("items").size(); i++) {
                    JsonObject o = kind.getAsJsonArray("items").get(i).getAsJsonObject();
                    item = str(o, "name").equals(str(s, "name")) ? o : item;
                }
                if (item == null) {
                    item = new JsonObject();
                    item.addProperty("name", str(s, "name"));
                    item.addProperty("itemType", str(s, "itemType"));
                    item.addProperty("unit", str(s, "unit"));
                    item.addProperty("totalQty", 0);
                    item.addProperty("totalCommission", 0);
                    kind.getAsJsonArray("items").add(item);
                }
                BigDecimal c = new BigDecimal(str(s, "commission"));
                item.addProperty("totalQty", item.get("totalQty").getAsBigDecimal().add(s.get("qty").getAsBigDecimal()));
                item.addProperty("totalCommission", item.get("totalCommission").getAsBigDecimal().add(c));
                kind.addProperty("totalCommission", kind.get("totalCommission").getAsBigDecimal().add(c));
                all = all.add(c);
            }
            JsonArray stat = new JsonArray();
            kinds.values().forEach(stat::add);
            JsonObject total = group("合计", "HJ");
            total.addProperty("totalCommission", all);
            stat.add(total);
            JsonObject r = ack();
            r.add("stat", stat);
            return r;
        });

        // WithdrawActivity: fromAccountNo.
        ENDPOINTS.put("getBankAccountsInfo", p -> {
            JsonObject r = ack();
            r.add("bankAccounts", cardsOf(first(p, "fromAccountNo")));
            return r;
        });

        ENDPOINTS.put("getAvailBanks", p -> {
            JsonObject r = ack();
            r.add("banks", store.get("availBanks").deepCopy());
            return r;
        });

        // NewBankActivity: fromAccountNo, bankName, bankNo, fullName; the new card becomes the latest.
        ENDPOINTS.put("addBankAccount", p -> {
            if (find("availBanks", "bankName", first(p, "bankName")) == null) {
                return fail("请选择开户行");
            }
            if (!first(p, "bankNo").matches("\\d{12,19}")) {
                return fail("银行卡号不正确");
            }
            if (first(p, "fullName").isEmpty()) {
                return fail("请输入开户人姓名");
            }
            int id = 0;
            for (JsonObject c : list("bankAccounts")) {
                id = Math.max(id, c.get("bankAccountId").getAsInt());
            }
            JsonObject card = new JsonObject();
            card.addProperty("bankAccountId", ++id);
            card.addProperty("accountNo", first(p, "fromAccountNo"));
            for (String k : new String[] {"bankName", "bankNo", "fullName"}) {
                card.addProperty(k, first(p, k));
            }
            card.addProperty("status", 1);
            store.getAsJsonArray("bankAccounts").add(card);
            setLatest(card);
            JsonObject r = ack();
            r.addProperty("result", String.valueOf(id));
            return r;
        });

        // BankcardChooseActivity: fromAccountNo, bankAccountIds (comma separated).
        ENDPOINTS.put("deleteBankAccounts", p -> {
            List<String> ids = Arrays.asList(first(p, "bankAccountIds").split(","));
            boolean found = store.getAsJsonArray("bankAccounts").asList().removeIf(e -> ids.contains(str(e.getAsJsonObject(), "bankAccountId"))
                    && str(e.getAsJsonObject(), "accountNo").equals(first(p, "fromAccountNo")));
            return found ? ack() : fail("银行卡不存在");
        });

        // WithdrawActivity: fromAccountNo, price, withdrawWay (weixin, or bank with bankAccountId).
        ENDPOINTS.put("saveWithdraw", p -> {
            String no = first(p, "fromAccountNo");
            BigDecimal price = amount(first(p, "price"));
            if (price == null) {
                return fail("提现金额不正确");
            }
            if (price.compareTo(balance(no)) > 0) {
                return fail("提现金额超过可提现余额");
            }
            JsonObject w = new JsonObject();
            w.addProperty("accountNo", no);
            if (first(p, "withdrawWay").equals("bank")) {
                JsonObject card = find("bankAccounts", "bankAccountId", first(p, "bankAccountId"));
                if (card == null || !str(card, "accountNo").equals(no)) {
                    return fail("请选择提现银行卡");
                }
                setLatest(card);
                w.addProperty("bankName", str(card, "bankName"));
                w.addProperty("bankNo", str(card, "bankNo"));
            } else if (first(p, "withdrawWay").equals("weixin")) {
                JsonObject a = account(no);
                if (a == null || !"1".equals(str(a, "weixinBinded"))) {
                    return fail("请先绑定微信");
                }
                w.addProperty("bankName", "微信");
            } else {
                return fail("请选择提现方式");
            }
            w.addProperty("createdOn", format(new Date()));
            w.addProperty("price", money(price));
            w.addProperty("status", 0);
            w.addProperty("statusName", "处理中");
            store.getAsJsonArray("withdraws").add(w);
            addLog(no, "提现", "minus", price);
            JsonObject r = ack();
            r.addProperty("errorMsg", "提现申请已提交，预计1-3个工作日到账");
            return r;
        });

        // WithdrawDetailActivity: fromAccountNo, pageNumber, pageSize; newest first.
        ENDPOINTS.put("getWithdrawList", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject w : list("withdraws")) {
                if (str(w, "accountNo").equals(first(p, "fromAccountNo"))) {
                    found.add(0, w);
                }
            }
            return page(found, p, "withdraws");
        });

        // TransferActivity: fromAccountNo, toAccountNo (a doctor), price, memo. More than the balance:
        // refused with the amount to recharge and the kept transfer's transferRecordId.
        ENDPOINTS.put("doctorTransferToDoctor", p -> {
            String from = first(p, "fromAccountNo");
            JsonObject to = find("doctors", "accountNo", first(p, "toAccountNo"));
            BigDecimal price = amount(first(p, "price"));
            if (to == null || str(to, "accountNo").equals(from)) {
                return fail("收款医生不存在");
            }
            if (price == null) {
                return fail("转账金额不正确");
            }
            JsonObject t = params(p);
            t.addProperty("transferRecordId", String.valueOf(list("transfers").size() + 1));
            t.addProperty("createdOn", format(new Date()));
            store.getAsJsonArray("transfers").add(t);
            BigDecimal balance = balance(from);
            if (price.compareTo(balance) > 0) {
                t.addProperty("status", "unpaid");
                JsonObject r = fail("账户余额不足");
                r.addProperty("transferRecordId", str(t, "transferRecordId"));
                r.addProperty("recharge", price.subtract(balance));
                return r;
            }
            t.addProperty("status", "done");
            JsonObject fromDoctor = find("doctors", "accountNo", from);
            addLog(from, "转账给" + str(to, "name"), "minus", price);
            addLog(str(to, "accountNo"), (fromDoctor == null ? from : str(fromDoctor, "name")) + "转账", "add", price);
            return ack();
        });

        // TransferActivity: fromAccountNo, price, transferRecordId; an unpaid order to pay.
        ENDPOINTS.put("recharge", p -> {
            BigDecimal price = amount(first(p, "price"));
            if (price == null) {
                return fail("充值金额不正确");
            }
            JsonObject o = new JsonObject();
            o.addProperty("orderNo", "R" + System.currentTimeMillis());
            o.addProperty("paymentNo", "P" + System.currentTimeMillis());
            o.addProperty("accountNo", first(p, "fromAccountNo"));
            o.addProperty("transferRecordId", first(p, "transferRecordId"));
            o.addProperty("price", price);
            o.addProperty("needPayPrice", price);
            o.addProperty("name", "账户充值");
            o.addProperty("orderType", "recharge");
            o.addProperty("status", "unpaid");
            store.getAsJsonArray("rechargeOrders").add(o);
            return withAll(ack(), o);
        });

        for (String name : new String[] {"commissionPushClosed", "transfers", "rechargeOrders"}) {
            store.add(name, new JsonArray());
        }
    }

    static List<JsonObject> logsOf(String accountNo) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject log : list("balanceLogs")) {
            if (str(log, "accountNo").equals(accountNo)) {
                out.add(log);
            }
        }
        return out;
    }

    static BigDecimal signed(JsonObject log) {
        BigDecimal price = new BigDecimal(str(log, "price"));
        return str(log, "optType").equals("minus") ? price.negate() : price;
    }

    static BigDecimal balance(String accountNo) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonObject log : logsOf(accountNo)) {
            sum = sum.add(signed(log));
        }
        return sum;
    }

    static void addLog(String accountNo, String name, String type, BigDecimal price) {
        JsonObject log = new JsonObject();
        log.addProperty("accountNo", accountNo);
        log.addProperty("name", name);
        log.addProperty("optDate", format(new Date()));
        log.addProperty("optType", type);
        log.addProperty("price", money(price));
        log.addProperty("detailUrl", "");
        store.getAsJsonArray("balanceLogs").add(log);
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A positive amount with at most two decimals, or null. */
    static BigDecimal amount(String s) {
        return s.matches("\\d+(\\.\\d{1,2})?") && new BigDecimal(s).signum() > 0 ? new BigDecimal(s) : null;
    }

    static JsonArray cardsOf(String accountNo) {
        JsonArray out = new JsonArray();
        for (JsonObject c : list("bankAccounts")) {
            if (str(c, "accountNo").equals(accountNo)) {
                out.add(c.deepCopy());
            }
        }
        return out;
    }

    /** The card becomes its owner's latest (the one withdrawals go to by default). */
    static void setLatest(JsonObject card) {
        for (JsonObject c : list("bankAccounts")) {
            c.addProperty("latest", c == card ? 1 : str(c, "accountNo").equals(str(card, "accountNo")) ? 0 : c.get("latest").getAsInt());
        }
    }

    static List<String> pushClosed() {
        List<String> out = new ArrayList<>();
        store.getAsJsonArray("commissionPushClosed").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    static JsonObject group(String name, String type) {
        JsonObject g = new JsonObject();
        g.addProperty("itemName", name);
        g.addProperty("itemType", type);
        g.addProperty("totalCommission", 0);
        g.add("items", new JsonArray());
        return g;
    }
}
