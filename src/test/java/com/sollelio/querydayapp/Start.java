package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the launcher activity (Splash) against the server replacement,
 * waits for the first screen after it, prints what it shows and writes target/start.png.
 * Not a test (the name keeps it out of the test run); run it with -Dtest=Start.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Host.launch(Splash.class, launcher);
		Activity first = Host.next();
		if (first == null) first = splash;
		Host.run(1000);
		System.out.println("== " + first.getClass().getSimpleName());
		System.out.println(Host.screen(first));
		Host.png(first, new File("target/start.png"));
		System.out.println("== picture: target/start.png");
	}
}
