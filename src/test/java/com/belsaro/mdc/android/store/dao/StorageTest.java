/*
 * Exercises the DAOs of AppDb's factory in the call order the sync, the list screens and data
 * collection use, against a fresh app database for each test. Each test writes rows the way the
 * producing code writes them and reads them back the way the consumers read them. Synced groups
 * and table definitions go through massiveInsertOrReplaceRecord and getRecord. Collected answers
 * go through insertRecord, getModifiedRecord, the mark calls and deleteSent, and drafts through an
 * FST file plus a draft row.
 */
package com.belsaro.mdc.android.store.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppCache;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExtra;
import com.belsaro.mdc.android.model.AnswerGroup;
import com.belsaro.mdc.android.model.FileToSend;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenExt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The storage the sync, the list screens and AppDataCollection use, through the DAOs as they call
 * them (AppSyncProcessDb and AppDataCollection are not part of the build yet).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private ADAOFactory factory;

    @Before
    public void setUp() {
        app.startup(null);
        // Read only after startup, since the factory comes from the started AppDb.
        factory = AppDb.getInstance().getDAOFactory();
    }

    @After
    public void tearDown() {
        app.shutDown();
    }

    @Test
    public void syncedGroupsAndTableDefinitionsAreReadBackAsTheScreensReadThem() throws Exception {
        // AppSyncProcessDb.insertOrReplaceHelper: massiveInsertOrReplaceRecord(o, false); a second
        // copy of a key replaces the first
        factory.getDAOQuestionnairesGroups().massiveInsertOrReplaceRecord(new QuestionnairesGroups("Old", "", "", "1", "", 0, 0, 0, 7), false);
        factory.getDAOQuestionnairesGroups().massiveInsertOrReplaceRecord(new QuestionnairesGroups("Visits", "", "", "1;2", "img.png", 1, 0, 0, 7), false);
        factory.getDAOTabGenDef().massiveInsertOrReplaceRecord(new TabGenDef("CLIENTS", "Clients", 1, 0, 0, "", "", 1,
                "Code", "Name", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""), false);
        factory.getDAOTabGenExt().massiveInsertOrReplaceRecord(new TabGenExt("CLIENTS", "C1", 5, "own", 0, 0, 0, "", ""), false);
        factory.getDAOTabGenExt().massiveInsertOrReplaceRecord(new TabGenExt("CLIENTS", "C1", -1, "shared", 0, 0, 0, "", "|3|12|"), false);

        // FrmDataCollectionChoice: daoQGroups.getRecord()
        List<QuestionnairesGroups> groups = factory.getDAOQuestionnairesGroups().getRecord();
        // One group, not two, carrying the later description, proves that the second write
        // replaced the first.
        assertEquals(1, groups.size());
        assertEquals("Visits", groups.get(0).getDescrizione());
        assertEquals("1;2", groups.get(0).getIdqStringList());

        TabGenDef def = factory.getDAOTabGenDef().getRecord("CLIENTS");
        assertEquals("Clients", def.getTabDescripion());
        // The twelfth constructor value onward are the value descriptions, so the second one,
        // Name, comes back from getDescVal02.
        assertEquals("Name", def.getDescVal02());
        assertEquals(1, factory.getDAOTabGenDef().getRecord().size());

        // own idd row, shared row (idd -1) whose flag5 lists the idd between pipes, no row otherwise
        assertEquals("own", factory.getDAOTabGenExt().getRecord("CLIENTS", "C1", 5).getDefValue());
        assertEquals("shared", factory.getDAOTabGenExt().getRecord("CLIENTS", "C1", 12).getDefValue());
        // 112 contains the digits 12 but |112| does not appear in the flag, so the pipe delimiters
        // keep it from matching the shared row.
        assertNull(factory.getDAOTabGenExt().getRecord("CLIENTS", "C1", 112));
        // Lookups by idd alone: 12 matches only the shared row and 5 only its own row, since |5|
        // is not in the flag, so 1 + 1 = 2.
        assertEquals(2, factory.getDAOTabGenExt().getRecord("CLIENTS", 12).size() + factory.getDAOTabGenExt().getRecord("CLIENTS", 5).size());
    }

    @Test
    public void savedAnswersGroupIsSentAndMarkedSent() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.jpg");
        assertTrue(photo.createNewFile());
        // getNext hands out the next id of the answersgroup sequence, and that one idgr ties the
        // group, the answer, the extra and the queued file together.
        int idgr = factory.getDaoUuid().getNext("answersgroup");

        // AppDataCollection.storeDataCollection: insertRecord(..., true) and the file queue
        factory.getDAOAnswers().insertRecord(new Answer(3, idgr, 10, "yes", "20240101120000"), true);
        factory.getDAOAnswersExtra().insertRecord(new AnswerExtra("note", "x", "", "", "", "", "", "", "", "", "", 10, idgr, 3, 1), true);
        // The file queue lives in AppCache rather than in a DAO, which is why it is cleared by
        // hand with remove at the end.
        AppCache.getCacheFileToSendInstance().add(new FileToSend(3, idgr, 10, 2, photo.getAbsolutePath(), 0));
        factory.getDAOAnswersGroups().insertRecord(new AnswerGroup(3, idgr, "20240101115500", "20240101120000"), true);

        // AppSyncProcessDb.unload*: the modified rows, each marked as sent while unloading
        List<AnswerGroup> groups = factory.getDAOAnswersGroups().getModifiedRecord();
        List<Answer> answers = factory.getDAOAnswers().getModifiedRecord();
        List<AnswerExtra> extras = factory.getDAOAnswersExtra().getModifiedRecord();
        assertEquals(idgr, groups.get(0).getIdgr());
        assertEquals("yes", answers.get(0).getVal());
        assertEquals("x", extras.get(0).getVal01());
        // count(3) counts the queued files whose first value is 3, matching the FileToSend added
        // above.
        assertEquals(1, AppCache.getCacheFileToSendInstance().count(3));
        assertEquals(photo.getAbsolutePath(), AppCache.getCacheFileToSendInstance().get().get(0).getFilepath());
        // The group is marked on its own while answers and extras are marked all at once, matching
        // the unload steps, before deleteSent removes them.
        factory.getDAOAnswersGroups().markToSend(groups.get(0));
        factory.getDAOAnswers().markAllToSend();
        factory.getDAOAnswersExtra().markAllToSend();

        // AppSyncProcess.deleteSentRecord after the server took them
        factory.getDAOAnswersGroups().deleteSent();
        factory.getDAOAnswers().deleteSent();
        factory.getDAOAnswersExtra().deleteSent();
        AppCache.getCacheFileToSendInstance().remove(AppCache.getCacheFileToSendInstance().get().get(0));
        // Empty modified lists and an empty queue show that the group's rows are gone from every
        // table.
        assertTrue(factory.getDAOAnswersGroups().getModifiedRecord().isEmpty());
        assertTrue(factory.getDAOAnswers().getModifiedRecord().isEmpty());
        assertTrue(factory.getDAOAnswersExtra().getModifiedRecord().isEmpty());
        assertEquals(0, AppCache.getCacheFileToSendInstance().count());
    }

    @Test
    public void draftIsStoredAndResumed() throws Exception {
        // The same configuration instance writes and reads the file, so both sides use the same
        // FST settings.
        FSTConfiguration conf = FSTConfiguration.createAndroidDefaultConfiguration();
        HashMap<Integer, Integer> questionIds = new HashMap<>();
        questionIds.put(101, 0);
        questionIds.put(102, 1);

        // AppDataCollection.storeDraftDataCollection: FST file, then the draft row
        String fileName = "20240101120000.draft";
        // MODE_PRIVATE writes into the app's files directory, which is where openFileInput and
        // fileExists later look.
        try (FileOutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            FSTObjectOutput fout = conf.getObjectOutput(out);
            // the state fields of the collection, in writeObject's order (ids map, index, message)
            fout.writeObject(questionIds);
            // The index is autoboxed to Integer, so the assertEquals(1, readObject) below compares
            // Integer objects.
            fout.writeObject(1);
            fout.writeObject("half done");
            // flush pushes FST's buffered output to the stream before try-with-resources closes
            // it, so the file holds all three objects.
            fout.flush();
        }
        int iddr = factory.getDaoUuid().getNext("questionnairesdrafts");
        // The draft row stores the file name, which is how the resume path finds the FST file
        // again.
        factory.getDAOQuestionnairesDrafts().insertRecord(new QuestionnaireDraft(4, iddr, "20240101120000", "my draft", fileName), true);

        // the draft picker lists it; startDraftDataCollection deletes the row, reads the file
        List<QuestionnaireDraft> drafts = factory.getDAOQuestionnairesDrafts().getDraftsOfQuestionnaire(4);
        assertEquals(1, factory.getDAOQuestionnairesDrafts().getCountOfQuestionnaire(4));
        QuestionnaireDraft draft = drafts.get(0);
        assertEquals("my draft", draft.getDescrizione());
        // The row is deleted before the file is read, as on resume, so afterwards getRecord
        // returns null and only the file still holds the state.
        factory.getDAOQuestionnairesDrafts().deleteRecord(draft);
        try (FileInputStream in = app.openFileInput(draft.getDraftFileName())) {
            FSTObjectInput fin = conf.getObjectInput(in);
            // Objects come back in write order: the id map, then the index, then the message.
            assertEquals(questionIds, fin.readObject());
            assertEquals(1, fin.readObject());
            assertEquals("half done", fin.readObject());
        }
        app.deleteFile(draft.getDraftFileName());
        assertNull(factory.getDAOQuestionnairesDrafts().getRecord(iddr, 4));
        assertFalse(app.fileExists(fileName));
    }
}
