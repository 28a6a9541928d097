/*
 * STAND-IN backend ops of the push area: the app reports its push client id, kept per uid.
 */
package stubs.server;

public class PushOps {

    public static void register(final StubServer s) {
        s.ops.put("zyb_set_push_token", r -> {
            String token = r.p("push_token", "");
            if (token.isEmpty()) return StubServer.error(1, "no push_token");
            StringBuilder held = s.state(r.p("uid", r.p("mid", "")), "push_token", StringBuilder::new);
            held.setLength(0);
            held.append(token);
            return StubServer.ok();
        });
    }

    /** The push token the app reported for a uid ("" when none). */
    public static String token(StubServer s, String uid) {
        return s.state(uid, "push_token", StringBuilder::new).toString();
    }
}
