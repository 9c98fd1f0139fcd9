package com.lanrera.activity;

public class BtThreadReader extends Thread {
	public volatile boolean shouldRun = true;
}
