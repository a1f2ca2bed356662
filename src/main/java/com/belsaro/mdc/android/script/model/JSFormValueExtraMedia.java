/*
 * Holds a media answer's local path and additional data, converting to and from AnswerExtraMedia;
 * getScript emits a script constructor that takes the path and starts additionalData empty.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.AnswerExtraMedia;

public class JSFormValueExtraMedia extends AJSModel {

	public String localPath			= "";
	public String additionalData	= "";

	public JSFormValueExtraMedia() {}

	public JSFormValueExtraMedia(AnswerExtraMedia aExtraMedia) {
		// A null from either getter replaces the empty-string default.
		this.localPath			= aExtraMedia.getLocalPath();
		this.additionalData		= aExtraMedia.getAdditionalData();
	}

	public AnswerExtraMedia getAnswerExtraMedia() {
		return new AnswerExtraMedia(this.localPath, this.additionalData);
	}

	@Override
	public String getScript(){
		String script = "";

		script += "function JSFormValueExtraMedia(localPath) {\n";
		script += "     this.localPath = localPath;\n";
		script += "     this.additionalData = \"\";\n";
		script += "}\n\n";

		return script;
	}
}
