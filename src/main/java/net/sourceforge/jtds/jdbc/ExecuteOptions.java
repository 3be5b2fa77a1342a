/*
 * Holds per-execution settings, which here are just an optional notification request (name,
 * identifier, timeout) that callers read back as an Optional.
 */
package net.sourceforge.jtds.jdbc;

import java.util.Optional;

public class ExecuteOptions {

    private final Optional<Notification> notifications;

    public ExecuteOptions() {
        // Passes null on purpose: the other constructor wraps it with Optional.ofNullable, so the
        // getter returns an empty Optional, never null.
        this(null);
    }

    public ExecuteOptions(Notification notifications) {
        this.notifications = Optional.ofNullable(notifications);
    }

    public Optional<Notification> getNotifications() {
        return notifications;
    }

    public static class Notification {

        private final String name;
        private final String identifier;
        /**
         * Stored as given; nothing checks its range here.
         */
        private final int timeout;

        public Notification(String name, String identifier, int timeout) {
            this.name = name;
            this.identifier = identifier;
            this.timeout = timeout;
        }

        public String getName() {
            return name;
        }

        public String getIdentifier() {
            return identifier;
        }

        public int getTimeout() {
            return timeout;
        }
    }
}
