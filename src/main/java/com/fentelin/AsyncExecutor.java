package com.fentelin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Two paths: mainHandler runs tasks on the UI thread, while scheduler holds delayed tasks and,
 * when due, moves them into taskQueue for the worker threads.
 */
public class AsyncExecutor {

	//a handler that moves the delayed tasks it receives straight into the priority queue
	public static Handler scheduler;//delay-based scheduling
	public static Handler mainHandler;//intermediate handler to keep manipulating UI items on the main thread in a controlled manner

	//posts a task to the main thread, tagged with the given token
	public static void postTask(PrioritizedTask task, String tag) {
		// The tag is the message token, so removeCallbacksAndMessages(tag) on mainHandler can drop
		// the task before it runs.
		mainHandler.postAtTime(task, tag, SystemClock.uptimeMillis());
	}

	//cancel any ongoing work with this tag
	public static void cancelTasks(String tag) {
		//cancel any messages awaiting delivery (which will not be picked up by the task queue)
		scheduler.removeCallbacksAndMessages(tag);
		//cancel any tasks that are already on the queue with this tag
		for(PrioritizedTask t : taskQueue) {
			// PriorityBlockingQueue iterators work on a snapshot, so removing inside this loop
			// does not throw. remove matches by equals, which also catches other tasks with the
			// same priority and tag.
			if(tag.equals(t.tag)) { //remove them
				taskQueue.remove(t);
			}
		}
	}
	public static abstract class PrioritizedTask implements Runnable {
		public String tag = null;
		public int priority = 0;//0 is default priority, lower values are taken from the queue first
		@Override public boolean equals(Object obj) {
			if(this == obj) return true; //the same object
			if(!(obj instanceof PrioritizedTask)) return false; //not even the same class of object
			PrioritizedTask other = (PrioritizedTask) obj;
			//other item is the same class of object, so now compare the individual properties
			return priority == other.priority && (tag == null ? other.tag == null : tag.equals(other.tag));
		}
	}

	//a worker thread that takes the tasks from the priority queue and runs them
	public static final class WorkerThread extends Thread {
		public WorkerThread() { super(); }
		@Override
		public void run() {
			//specify that this is a low priority background thread, so we don't hog resources
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			//primary loop that will execute while the program is running
			while(true) {
				try {
					PrioritizedTask task = taskQueue.take();
					//execute it synchronously within this thread
					task.run();
				} catch(InterruptedException e) {//sorry, we were interrupted
					//we will just continue execution
				}
			}
		}
	}

	//the task queue used to protect limited resources from spiking out of control
	public static PriorityBlockingQueue<PrioritizedTask> taskQueue;
	public static HandlerThread handlerThread;
	public static Thread workerThreads[];

	static {
		//conservative number of threads to prevent excessive resource usage
		int threadCount = Runtime.getRuntime().availableProcessors() <= 2 ? 3 : 4;
		//the comparator orders by ascending priority value, so the lowest values are processed first
		taskQueue = new PriorityBlockingQueue<>(50, new Comparator<PrioritizedTask>() {
			@Override
			public int compare(PrioritizedTask l, PrioritizedTask r) {
				return l.priority - r.priority;
			}
		});
		//create the main thread handler
		mainHandler = new Handler(Looper.getMainLooper());
		//create a dynamic number of worker threads to serve up the requests
		workerThreads = new Thread[threadCount];
		//create a handler so we can capture timer events and queue them automatically
		handlerThread = new HandlerThread("asyncHandlerThread");
		// Must start first; getLooper returns null for a thread that is not running.
		handlerThread.start();
		scheduler = new Handler(handlerThread.getLooper()) {
			@Override
			public void dispatchMessage(Message msg) {
				// Overriding dispatchMessage means no callback runs on handlerThread. Only
				// PrioritizedTask runnables may be posted here; a message without a callback adds
				// null, which the queue rejects with NullPointerException.
				taskQueue.add((PrioritizedTask) msg.getCallback());
			}
		};
		//start the thread pool for executing all our tasks
		for(int i = 0; i < workerThreads.length; i++) {
			workerThreads[i] = new WorkerThread();
			workerThreads[i].start();
		}
	}

}
