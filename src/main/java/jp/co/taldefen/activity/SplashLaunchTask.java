/*
 * Runs the startup step of a SplashActivity.StartupTask on the calling thread, then passes the
 * follow-up task to the executor, so the task is submitted only after runStartup returns normally.
 */
package jp.co.taldefen.activity;

import java.util.concurrent.Executor;

public final class SplashLaunchTask implements Runnable {

	public final SplashActivity.StartupTask checker;

	public final Executor executor;

	public final Runnable task;

	@Override
	public void run() {
		checker.runStartup();
		executor.execute(task);
	}

	public SplashLaunchTask(final SplashActivity.StartupTask checker,
			final Executor executor, final Runnable task) {
		this.checker = checker;
		this.executor = executor;
		this.task = task;
	}
}
