/*
 * Stand-in for the egame "dserv" helper's exit callback (vendor jar, not served by a registry).
 */
package cn.play.dserv;

public interface ExitCallBack {

	void exit();

	void cancel();
}
