/*
 * Ties plugin lifetime to the servlet context: it starts the synchroniser at startup and, at
 * shutdown, stops it and the settings timer.
 */
package com.allezo.b2;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class LifeHandler implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		Synchroniser.GetInstance();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		Synchroniser.StopInstance();
		EesySettings.StopInstance();
	}

}
