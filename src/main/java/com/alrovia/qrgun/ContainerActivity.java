/*
 * Hosts the main screen as three action-bar tabs and puts a newly built fragment in the content
 * area each time a tab is selected. The options menu is built from whichever fragment fills the
 * content area at that moment: add-event for the events list, a flash toggle for the scanner and
 * nothing for configuration. Adding the first tab selects it, so the events list shows as soon as
 * onCreate runs. Camera permission is asked for at creation when it is not already granted.
 */
package com.alrovia.qrgun;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.alrovia.qrgun.fragments.ConfigFragment;
import com.alrovia.qrgun.fragments.EventsFragment;
import com.alrovia.qrgun.fragments.QRScannerFragment;

/**
 * Main screen: events, scanner and configuration as action bar tabs, one shown at a time in
 * android.R.id.content (the scanner takes over the activity's content view when it starts).
 */
public class ContainerActivity extends ActionBarActivity implements ActionBar.TabListener {

	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	/**
	 * Ids for the options-menu items; they only need to differ from each other and from the ids
	 * that super handles.
	 */
	private static final int MENU_ADD_EVENT = 1;
	private static final int MENU_FLASH = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("Eventos").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Escáner").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Configuración").setTabListener(this));

		// Asked only when not granted, and onCreate goes on without waiting for the user's answer.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment;
		// Positions follow the order the tabs were added: 0 is events, 1 is the scanner and
		// anything else is configuration. A new fragment is made on every selection, so no
		// fragment state is kept across tab switches.
		if (tab.getPosition() == 0)
			fragment = new EventsFragment();
		else if (tab.getPosition() == 1)
			fragment = new QRScannerFragment();
		else
			fragment = new ConfigFragment();
		// replace removes whatever fragment occupies android.R.id.content, and the action bar
		// commits this transaction after the callback returns.
		ft.replace(android.R.id.content, fragment);
	}

	/**
	 * Nothing to undo here, because the next onTabSelected replaces the old fragment.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Reselecting leaves the current fragment as it is.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On the configuration tab neither branch adds an item, so the menu is empty, yet
		// returning true still shows it.
		Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (shown instanceof EventsFragment)
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_ADD_EVENT, Menu.NONE, R.string.addEvent), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		else if (shown instanceof QRScannerFragment)
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_FLASH, Menu.NONE, "Flash"), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD_EVENT) {
			crearEvento();
			return true;
		}
		if (item.getItemId() == MENU_FLASH) {
			// The flash item is only added to menus built while the scanner was shown, so this
			// cast expects that fragment to still fill the content area.
			QRScannerFragment scanner = (QRScannerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
			scanner.tieneFlashActivado = !scanner.tieneFlashActivado;
			scanner.toggleFlash();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void crearEvento() {
		// overridePendingTransition must follow startActivity to apply to this transition: the new
		// screen slides up while this one stays still.
		startActivity(new Intent(this, CreateEventActivity.class));
		overridePendingTransition(R.anim.slide_up_go, R.anim.quiet);
	}
}
