/*
 * Caps how many HTTP calls each account may make per local calendar day. visit finds or creates
 * the account's Item in a static map and resets it once the current time reaches the next
 * midnight. It then increments the counter and passes while the count is within the limit, and
 * otherwise throws a RuntimeException.
 */
package kd.bos.isc.http.sdk;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.login.utils.SystemPropertyUtils;

class DayliVisitsControl {

    private static final ConcurrentHashMap<String, Item> map = new ConcurrentHashMap<>();


    /**
     * 校验
     */
    static void visit(RequestContext ctx) {
        String accountId = ctx.getAccountId();
        Item item = map.get(accountId);
        if (item == null) {
            // putIfAbsent followed by a second get means that when two threads both see null, both
            // go on with whichever Item was stored first.
            map.putIfAbsent(accountId, new Item(ctx));
            item = map.get(accountId);
        }
        long now = System.currentTimeMillis();
        // The boundary is exclusive: a call at exactly midnight already starts the new day.
        if (now >= item.to) {
            synchronized (item) {
                if (now >= item.to) {
                    //已经是新的时间段
                    item.reset(ctx);
                }
            }
        }
        // With the default limit of 10000, calls 1 to 10000 pass and call 10001 throws until the
        // next reset.
        if (item.counter.incrementAndGet() <= item.maxCount) {//计数
            //校验通过
            return;
        }
        //超过限制
        throw new RuntimeException("http daily visits count is exceeded.");
    }

    private static class Item {

        private final String accountId;

        private final AtomicInteger counter = new AtomicInteger(0);

        volatile int maxCount;

        volatile long to;

        public Item(RequestContext ctx) {
            accountId = ctx.getAccountId();
            reset(ctx);
        }

        private void reset(RequestContext ctx) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Worked example: a reset at 15:30 on 31 Jan sets the time to 00:00 that day and adds
            // one day, giving 1 Feb 00:00:00.000; add rolls over the month.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            counter.set(0);
            this.to = cal.getTime().getTime();
            // The tenant property is read again on every reset, so a changed limit takes effect
            // from the next day. A value that is not a number makes parseInt throw
            // NumberFormatException.
            String maxCountText = SystemPropertyUtils.getProptyByTenant("http_visit_max_count_every_day", ctx.getTenantId());
            this.maxCount = maxCountText == null ? 10000 : Integer.parseInt(maxCountText);
        }

        @Override
        public String toString() {
            return accountId;
        }
    }
}
