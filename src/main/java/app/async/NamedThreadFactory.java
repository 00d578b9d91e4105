/*
 * Creates threads that each take the prefix as their whole name and set their own Android thread
 * priority as they start running.
 */
package app.async;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    public String namePrefix;
    public int priority;

    public static class PriorityThread extends Thread {
        public final int priority;
        public PriorityThread(Runnable target, String namePrefix, int priority) {
            super(target, namePrefix);
            this.priority = priority;
        }

        @Override
        public void run() {
            // Called inside run(), so the priority applies to the new thread itself before the
            // target runs.
            Process.setThreadPriority(priority);
            super.run();
        }
    }

    public NamedThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable, namePrefix, priority);
    }
}
