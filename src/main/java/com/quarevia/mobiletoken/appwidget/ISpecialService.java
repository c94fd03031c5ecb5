/*
 * Lifecycle contract for services that can be started, paused, resumed and stopped.
 */
package com.quarevia.mobiletoken.appwidget;

public interface ISpecialService {
	void start();
	void pause();
	void resume();
	void stop();
}
