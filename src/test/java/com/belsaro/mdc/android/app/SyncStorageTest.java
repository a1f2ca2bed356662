package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;

import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.store.dao.ADAOFactory;
import com.belsaro.mdc.android.sync.DataValues;
import com.belsaro.mdc.android.util.HashIndexedArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Questionnaires and questions as the sync stores them (AppSyncProcessDb, rows as InputReader hands
 * them on), read back as the list screens and the data collection read them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStorageTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.shutDown();
    }

    private static List<DataValues> rows(String[] fields, String[]... values) {
        HashIndexedArray<String> index = new HashIndexedArray<>(fields);
        List<DataValues> list = new ArrayList<>();
        for (String[] v : values) list.add(new DataValues(index, Arrays.asList(v)));
        return list;
    }

    @Test
    public void syncedQuestionnairesAndQuestionsAreReadBackByTheScreens() throws Exception {
        app.startup(null);
        AppSyncProcessDb db = new AppSyncProcessDb();
        db.insertOrUpdateDb(AppDb.TABLE_QUESTIONNAIRES.getName(), rows(new String[] {"idq", "descrizione", "lang", "enable"},
                new String[] {"2", "visits", "en", "1"}, new String[] {"1", "Audit", "en", "1"}, new String[] {"3", "Off", "en", "0"}));
        String[] q = {"idq", "idd", "descrizione", "tipo", "qorder"};
        db.insertOrUpdateDb(AppDb.TABLE_QUESTIONS.getName(), rows(q,
                new String[] {"1", "20", "Second", "1", "2"}, new String[] {"1", "10", "First", "1", "1"}, new String[] {"2", "30", "Other", "1", "1"}));
        // a row sent again replaces the first copy
        db.insertOrUpdateDb(AppDb.TABLE_QUESTIONS.getName(), rows(q, new String[] {"1", "20", "Second, again", "1", "2"}));

        ADAOFactory factory = AppDb.getInstance().getDAOFactory();
        List<AExtQuestionnaire> list = factory.getDAOQuestionnaires().getEnabledQuestionnaire(true);
        assertEquals(2, list.size());
        assertEquals("Audit", list.get(0).getDesc());
        assertEquals("visits", list.get(1).getDesc());

        List<Question> questions = factory.getDAOQuestions().getQuestionsOfQuestionnaire(1);
        assertEquals(2, questions.size());
        assertEquals("Second, again", factory.getDAOQuestions().getRecord(20, 1).getDesc());

        db.deleteDb(AppDb.TABLE_QUESTIONS.getName(), rows(new String[] {"idq", "idd"}, new String[] {"1", "10"}));
        assertEquals(1, factory.getDAOQuestions().getQuestionsOfQuestionnaire(1).size());
    }
}
