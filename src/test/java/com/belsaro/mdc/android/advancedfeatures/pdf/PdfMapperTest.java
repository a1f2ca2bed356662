package com.belsaro.mdc.android.advancedfeatures.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PdfMapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fillsFieldsKeepsShownPagesAndOptimizes() throws Exception {
		File template = tmp.newFile("template.pdf");
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(template));
		document.open();
		document.add(new Paragraph("Page one"));
		writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "name").getTextField());
		writer.addAnnotation(new RadioCheckField(writer, new Rectangle(50, 650, 70, 670), "agree", "Yes").getCheckField());
		document.newPage();
		document.add(new Paragraph("Page two"));
		document.close();

		File out = new File(tmp.getRoot(), "summary.pdf");
		new PdfMapper(RuntimeEnvironment.getApplication(), template.getAbsolutePath(), out.getAbsolutePath(), "1", false)
				.fillPdfIfNecessary(Arrays.asList(new PdfField("name", "Ada Lovelace", PdfField.TYPE_TEXT),
						new PdfField("agree", "true", PdfField.TYPE_CHECKBOX),
						new PdfField("missing", "ignored", PdfField.TYPE_TEXT)));

		PdfUtil.optimize(out.getAbsolutePath());
		PdfReader reader = new PdfReader(out.getAbsolutePath());
		AcroFields form = reader.getAcroFields();
		assertEquals(1, reader.getNumberOfPages());
		assertEquals("Ada Lovelace", form.getField("name"));
		assertNotEquals("Off", form.getField("agree"));
		reader.close();
	}
}
