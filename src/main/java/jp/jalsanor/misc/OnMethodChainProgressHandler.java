/*
 * Callback that receives an untyped progress value through its single onProgress method.
 */
package jp.jalsanor.misc;

public interface OnMethodChainProgressHandler {
	void onProgress(Object object);
}
