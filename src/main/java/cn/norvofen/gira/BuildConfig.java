package cn.norvofen.gira;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
