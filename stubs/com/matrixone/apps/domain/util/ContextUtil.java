// Stand-in for the platform's class, which no registry serves: the anonymous context, and pushing a context
// to the super user and popping it back.
package com.matrixone.apps.domain.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;

public final class ContextUtil {

    public static final String SUPER_USER = "admin_platform";

    private static final Map<Context, Deque<String>> PUSHED_USERS = new WeakHashMap<>();

    private ContextUtil() {
    }

    public static Context getAnonymousContext() throws FrameworkException {
        return new Context("");
    }

    public static synchronized void pushContext(Context context) throws FrameworkException {
        PUSHED_USERS.computeIfAbsent(context, c -> new ArrayDeque<>()).push(String.valueOf(context.getUser()));
        context.setUser(SUPER_USER);
    }

    public static synchronized void popContext(Context context) throws FrameworkException {
        Deque<String> users = PUSHED_USERS.get(context);
        if (users == null || users.isEmpty()) {
            throw new FrameworkException("No context was pushed");
        }
        context.setUser(users.pop());
    }
}
