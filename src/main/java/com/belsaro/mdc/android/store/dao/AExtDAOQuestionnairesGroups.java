/*
 * Subclasses DAOQuestionnairesGroups without changes. Its package-private constructor lets only
 * same-package code, such as ADAOFactory, create it.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.mdc.android.app.AppDb;

/**
 * Questionnaire groups as the list screens read them.
 */
public class AExtDAOQuestionnairesGroups extends DAOQuestionnairesGroups {

	AExtDAOQuestionnairesGroups(AppDb appDB) {
		super(appDB);
	}
}
