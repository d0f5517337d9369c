package jp.ne.cybenex.axis;

/**
 * アプリの設定を保持するクラスです
 * 
 */
public class GameConfig {
	
	// デバッグ版ならtrue（デバイスIDは axis_dev フォルダに保存されます）
	public static final boolean IS_DEBUG = false;
}
