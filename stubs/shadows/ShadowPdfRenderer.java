// Stands in for the Android platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page),
// a host part that Robolectric lacks: its native renderer does not run on the JVM. This Robolectric
// shadow reads the page count and page sizes from the file with PDFBox and renders pages as white.
// Registered for every Robolectric run in src/test/resources/robolectric.properties (shadows=...).
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.RenderParams;
import android.graphics.pdf.content.PdfPageGotoLinkContent;
import android.graphics.pdf.content.PdfPageImageContent;
import android.graphics.pdf.content.PdfPageLinkContent;
import android.graphics.pdf.content.PdfPageTextContent;
import android.graphics.pdf.models.FormEditRecord;
import android.graphics.pdf.models.FormWidgetInfo;
import android.graphics.pdf.models.PageMatchBounds;
import android.graphics.pdf.models.selection.PageSelection;
import android.graphics.pdf.models.selection.SelectionBoundary;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  private int[] widths = new int[0];
  private int[] heights = new int[0];

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    load(input, null);
  }

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
    load(input, params == null ? null : params.getPassword());
  }

  private void load(ParcelFileDescriptor input, String password) throws IOException {
    if (input == null) throw new NullPointerException("File descriptor cannot be null!");
    this.input = input;
    try (PDDocument doc = Loader.loadPDF(readAll(input), password == null ? "" : password)) {
      int count = doc.getNumberOfPages();
      widths = new int[count];
      heights = new int[count];
      for (int i = 0; i < count; i++) {
        PDPage page = doc.getPage(i);
        PDRectangle box = page.getCropBox(); // already clipped to the media box
        boolean turned = page.getRotation() % 180 == 90;
        widths[i] = (int) (turned ? box.getHeight() : box.getWidth());
        heights[i] = (int) (turned ? box.getWidth() : box.getHeight());
      }
    } catch (InvalidPasswordException e) {
      close(); // the real one closes its input on failure too, with these messages
      throw new SecurityException("Password required to access document", e);
    } catch (IOException | RuntimeException e) {
      close();
      throw new IOException("Unable to load the document!", e);
    }
  }

  /** Positional reads: the descriptor's offset stays where it was, and it is not closed. */
  private static byte[] readAll(ParcelFileDescriptor input) throws IOException {
    FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
    ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
    while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) >= 0) {}
    return buffer.array();
  }

  @Implementation
  protected int getPageCount() {
    return widths.length;
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= widths.length) throw new IllegalArgumentException("Invalid page index");
    // Unlike the real renderer, which throws IllegalStateException while another page is still
    // open or after close, this stub opens pages without either check.
    return ReflectionHelpers.callConstructor(
        PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer),
        ClassParameter.from(int.class, index));
  }

  @Implementation
  protected boolean shouldScaleForPrinting() {
    // Fixed in this stub, while the real renderer reads the print-scaling preference from the
    // document.
    return false;
  }

  @Implementation
  protected int getDocumentLinearizationType() {
    // Fixed whatever the file, while the real renderer reports the document's own type.
    return PdfRenderer.DOCUMENT_LINEARIZED_TYPE_NON_LINEARIZED;
  }

  @Implementation
  protected int getPdfFormType() {
    // No forms whatever the file, while the real renderer reports the document's form type.
    return PdfRenderer.PDF_FORM_TYPE_NONE;
  }

  /** Like the real renderer, closing it closes the descriptor it was given. */
  @Implementation
  protected void close() {
    if (input == null) return;
    try {
      input.close();
    } catch (IOException ignored) {
      // as the real one: a failed close is only logged
    }
    input = null;
  }

  @Implementation
  protected void finalize() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      ShadowPdfRenderer document = Shadow.extract(renderer);
      this.index = index;
      this.width = document.widths[index];
      this.height = document.heights[index];
    }

    @Implementation
    protected int getIndex() {
      return index;
    }

    @Implementation
    protected int getWidth() {
      return width;
    }

    @Implementation
    protected int getHeight() {
      return height;
    }

    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
      // Fills the bitmap with white instead of drawing the page, ignoring the clip, transform and
      // mode that the real renderer applies.
      bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, RenderParams params) {
      bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected List<PdfPageTextContent> getTextContents() {
      // Empty whatever the page holds, while the real renderer extracts the page's text. The
      // content, search and form queries below likewise give only empty lists or null here.
      return Collections.emptyList();
    }

    @Implementation
    protected List<PdfPageImageContent> getImageContents() {
      return Collections.emptyList();
    }

    @Implementation
    protected List<PageMatchBounds> searchText(String query) {
      return Collections.emptyList();
    }

    @Implementation
    protected PageSelection selectContent(SelectionBoundary start, SelectionBoundary stop) {
      return null;
    }

    @Implementation
    protected List<PdfPageLinkContent> getLinkContents() {
      return Collections.emptyList();
    }

    @Implementation
    protected List<PdfPageGotoLinkContent> getGotoLinks() {
      return Collections.emptyList();
    }

    @Implementation
    protected List<FormWidgetInfo> getFormWidgetInfos() {
      return Collections.emptyList();
    }

    @Implementation
    protected List<FormWidgetInfo> getFormWidgetInfos(int[] types) {
      return Collections.emptyList();
    }

    @Implementation
    protected FormWidgetInfo getFormWidgetInfoAtIndex(int widgetIndex) {
      return null;
    }

    @Implementation
    protected FormWidgetInfo getFormWidgetInfoAtPosition(int x, int y) {
      return null;
    }

    @Implementation
    protected List<Rect> applyEdit(FormEditRecord editRecord) {
      return Collections.emptyList();
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}
  }
}
