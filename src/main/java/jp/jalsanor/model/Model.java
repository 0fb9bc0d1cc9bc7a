/*
 * Empty ActiveAndroid model subclass; its constructor only calls super.
 */
package jp.jalsanor.model;

public class Model extends com.activeandroid.Model {

	public Model() {
		super();
	}

}
