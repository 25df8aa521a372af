/*
 * A Swing wizard that either packs a chosen folder into a zip archive or extracts a chosen zip
 * archive into a new folder, with the user picking the character encoding for entry names. main
 * sets the look and feel, builds a window whose button reruns the wizard, and starts the wizard
 * once. startWizard asks which mode to use and passes the frame to makezipd or exzipd. Each of
 * those collects a source, an encoding and an output name through dialogs, then calls makezip or
 * processUnZip after a YES confirmation. Both directions use the Apache Ant zip classes, which
 * take an explicit name encoding, and each step is echoed to standard output.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class UnZip {
  private static JLabel jLabel1;

  public static void main(String args[]) throws IOException {
    try {
      UIManager
            .setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");

    } catch (Exception e) {
      // If Nimbus cannot be loaded, the exception is printed and the default look and feel stays
      // in effect.
      e.printStackTrace();
    }
    JFrame frame = makeframe();
    // The wizard runs once straight away on the main thread; later runs come from the window's
    // button.
    startWizard(frame);
  }

  private static void startWizard(JFrame frame) throws IOException {
    Object[] オプションボタン = { "Zipファイル作成", "Zipファイル解凍" };
    // Returns the index of the pressed button, 0 to create a zip and 1 to extract, or -1 when the
    // dialog is closed, in which case neither branch below runs and the wizard ends.
    int choice = JOptionPane.showOptionDialog(null, "どっちか押してね",
          "make or extract", JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE, null, オプションボタン, オプションボタン[1]);

    // 結果を表示
    System.out.println(choice);

    if (choice == 0) {
      makezipd(frame);
    }
    if (choice == 1) {
      exzipd(frame);
    }

  }

  private static void exzipd(JFrame frame) throws IOException {
    JOptionPane.showMessageDialog(frame, "解凍するZipファイルを選択してください",
          "インフォメーション", JOptionPane.INFORMATION_MESSAGE);
    final JFileChooser chooser = new JFileChooser();
    int result = chooser.showOpenDialog(frame);

    // "開く"ボタンがクリックされたとき
    if (result == JFileChooser.APPROVE_OPTION) {
      final File f = chooser.getSelectedFile();
      System.out.println(f.getName() + f.getAbsolutePath());
      String fname = f.getAbsolutePath();

      // This must match the encoding the archive's entry names were written with, or the names
      // come out garbled; UTF-8 is preselected.
      String encoding = (String) JOptionPane.showInputDialog(frame,
            "解凍元ファイルの文字コードを指定してください", "インフォメーション",
            JOptionPane.INFORMATION_MESSAGE, null, new String[] { "UTF-8",
                  "shift-JIS", "MS932", "EUC-JP", "ISO2022JP" }, "UTF-8");
      // 結果を表示
      System.out.println(encoding);

      JOptionPane.showMessageDialog(frame, "出力先フォルダ名を入れください。\n本フォルダ以下に作成されます。",
            null, JOptionPane.INFORMATION_MESSAGE);
      String outputName = "";
      // Repeats until a non-empty name is typed; cancelling returns null, which is reset to "" so
      // the loop asks again rather than calling length() on null.
      while (outputName.length() < 1) {

        outputName = JOptionPane.showInputDialog(frame, "New Directry Name",
              "Output Directory", JOptionPane.INFORMATION_MESSAGE);
        // 結果を表示
        System.out.println(outputName);

        if (outputName == null) {
          outputName = "";
          JOptionPane.showMessageDialog(frame, "出力先フォルダ名が入力されていません",
                "Warning", JOptionPane.ERROR_MESSAGE);
          continue;
        }
        if (outputName.length() < 1) {
          JOptionPane.showMessageDialog(frame, "出力先フォルダ名が入力されていません",
                "Warning", JOptionPane.ERROR_MESSAGE);
        }

      }

      String contents = "この内容でよろしいですか？\n" + "Filename:" + fname + "\n"
            + "Encode:" + encoding + "\n" + "Output folder:" + outputName;
      int answer = JOptionPane.showConfirmDialog(frame, contents, "ok?",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

      // 結果を表示
      System.out.println(answer);

      // NO restarts the wizard from the first choice; cancel or closing the dialog does nothing.
      if (answer == JOptionPane.YES_OPTION) {
        // The trailing "/" makes this a folder path, and a relative name resolves against the
        // working directory. The Finish message appears only if extraction returns without
        // throwing.
        processUnZip(fname, outputName + "/", encoding);
        JOptionPane.showMessageDialog(frame, "Finish", "解凍終了しました",
              JOptionPane.INFORMATION_MESSAGE);
      }
      if (answer == JOptionPane.NO_OPTION) {
        // The new wizard runs nested inside this call, so each NO answer adds another level to the
        // call stack.
        startWizard(frame);
      }
    }

  }

  private static void makezipd(JFrame frame) throws IOException {
    JOptionPane.showMessageDialog(frame, "Zipファイルに圧縮するフォルダを選択してください",
          "インフォメーション", JOptionPane.INFORMATION_MESSAGE);
    final JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int result = chooser.showOpenDialog(frame);

    // "開く"ボタンがクリックされたとき
    if (result == JFileChooser.APPROVE_OPTION) {
      final File f = chooser.getSelectedFile();
      System.out.println(f.getName() + f.getAbsolutePath());
      String fname = f.getAbsolutePath();

      String encoding = (String) JOptionPane.showInputDialog(frame,
            "出力先Zipファイルの文字コードを指定してください", "インフォメーション",
            JOptionPane.INFORMATION_MESSAGE, null, new String[] { "UTF-8",
                  "shift-JIS", "MS932", "EUC-JP", "ISO2022JP" }, "UTF-8");
      // 結果を表示
      System.out.println(encoding);

      JOptionPane.showMessageDialog(frame, "出力先ファイル名を入れください。\n本フォルダに作成されます。\n拡張子も付加してください",
          null, JOptionPane.INFORMATION_MESSAGE);
      String outputName = "";
      // Same retry rule as the extraction prompt: cancel yields null, which is reset to "", and
      // the prompt repeats until a name is given; no extension is added automatically.
      while (outputName.length() < 1) {

        outputName = JOptionPane.showInputDialog(frame, "New File Name",
             "Output Zip File", JOptionPane.INFORMATION_MESSAGE);
        // 結果を表示
        System.out.println(outputName);

        if (outputName == null) {
          outputName = "";
          JOptionPane.showMessageDialog(frame, "出力先ファイル名が入力されていません",
             "Warning", JOptionPane.ERROR_MESSAGE);
          continue;
         }
         if (outputName.length() < 1) {
           JOptionPane.showMessageDialog(frame,
             "出力先ファイル名が入力されていません", "Warning",
                JOptionPane.ERROR_MESSAGE);
        }

      }

      String contents = "この内容でよろしいですか？\n" + "Input Folder:" + fname + "\n"
            + "Encode:" + encoding + "\n" + "Output file:" + outputName;
      int answer = JOptionPane.showConfirmDialog(frame, contents, "ok?",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

      // 結果を表示
      System.out.println(answer);

      if (answer == JOptionPane.YES_OPTION) {
        // outputName is used as given, so a bare name creates the archive in the working
        // directory; a failure throws before the Finish message.
        makezip(new File(fname), outputName, encoding);
        JOptionPane.showMessageDialog(frame, "Finish", "圧縮終了しました",
                JOptionPane.INFORMATION_MESSAGE);
      }
      if (answer == JOptionPane.NO_OPTION) {
        startWizard(frame);
      }
    }

  }

  /**
   * Walks files depth first, writing each regular file as one entry and recursing into folders
   * with the same targetdir, so every entry name is relative to one base. Empty folders yield no
   * entry, and copying goes through the shared static buf.
   */
  static void encode(ZipOutputStream zos, File[] files, File targetdir ) throws Exception{
    for (File f : files) {
      if (!f.isDirectory()) {
        // Entry names are made relative to the parent of the chosen folder, so the folder's own
        // name stays as the top level. With folder C:\data\docs and file C:\data\docs\a.txt, the
        // folder's path (12 characters) less its name "docs" (4) drops 8 and gives "docs/a.txt";
        // for D:\photos it drops 3, keeping "photos/". Backslashes become '/' because zip entry
        // names use forward slashes.
        ZipEntry ze = new ZipEntry(f.getPath().replace('\\', '/').substring(
              (targetdir.getPath().length() - targetdir.getName().length())));
        zos.putNextEntry(ze);
        // try-with-resources closes each source file even when a read or write fails, before the
        // exception leaves encode.
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
          while (true) {
            // read returns -1 at end of file, or else the count of bytes filled, which may be
            // fewer than 1024, so only that many bytes are written.
            int len = is.read(buf);
            if (len < 0) {
              break;
            }
            zos.write(buf, 0, len);
          }
        }
      } else {
        encode(zos, f.listFiles(), targetdir);
      }
    }
  }
  public static void makezip(File targetdir, String out, String encodestring)
        throws FileNotFoundException, IOException {
    File zipf = new File(out);
    // An array holding only the chosen folder lets encode treat that folder like any other in the
    // recursion.
    File[] files = { targetdir };

    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipf));
    // Sets the charset used to write entry names, as chosen in the dialog.
    zos.setEncoding(encodestring);
    // On any failure the incomplete archive is deleted and the error is thrown on, so the caller
    // does not report the archive as finished.
    boolean complete = false;
    try {
      encode(zos, files, targetdir);
      complete = true;
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("Archive not created: " + zipf, e);
    } finally {
      // Closing writes the archive's central directory and runs on success and failure alike,
      // before the incomplete file is removed.
      zos.close();
      if (!complete) {
        zipf.delete();
      }
    }
  }

  /**
   * Copy buffer used by encode; extraction uses its own local buffer instead.
   */
  static byte[] buf = new byte[1024];

  public static JFrame makeframe() {
    {
      JFrame frame = new JFrame();
      frame.setSize(400, 200);
      frame.setTitle("Unicode UnZipper");
      JButton button = new JButton();
      {
        GroupLayout buttonLayout = new GroupLayout(button);
        button.setLayout(buttonLayout);
        buttonLayout.setVerticalGroup(buttonLayout.createParallelGroup());
        buttonLayout.setHorizontalGroup(buttonLayout.createParallelGroup());
        button.setText("Start Wizard");

      }
      // The button fills the centre, because the content pane uses BorderLayout and add without a
      // constraint places it there.
      frame.add(button);
      {
        jLabel1 = new JLabel();
        frame.getContentPane().add(jLabel1, BorderLayout.NORTH);
        GridLayout jLabel1Layout = new GridLayout(1, 1);
        jLabel1Layout.setHgap(5);
        jLabel1Layout.setVgap(5);
        jLabel1Layout.setColumns(1);
        jLabel1
              .setText("終了の際は×ボタンを押してください。Close this app. with ×");
        jLabel1.setLayout(null);
      }
      // Each click reruns the whole wizard on the event dispatch thread; an IOException from it is
      // only printed.
      button.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent evt) {
          System.out.println("button.mouseClicked, event=" + evt);
          try {
            startWizard(frame);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
      frame.setVisible(true);
      // Closing the window ends the program, which is the only way to quit.
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      return frame;
    }
  }

  private static void processUnZip(final String filename, String outdir,
        final String encoding) throws IOException {
    // mkdir creates only the last folder level; files below it get their parents created per
    // entry.
    new File(outdir).mkdir();
    // The encoding decodes entry names; the ZipFile is closed when the loop ends or an entry
    // fails.
    try (ZipFile zipFile = new ZipFile(filename, encoding)) {
      Enumeration<ZipEntry> e = zipFile.getEntries();
      while (e.hasMoreElements()) {
        ZipEntry entry = e.nextElement();
        System.out.println(entry);
        // エントリ名とフォルダを出力します。
        File target = entryFile(new File(outdir), entry.getName());
        if (entry.isDirectory()) { // フォルダを出力します。
          target.mkdirs();
        } else {
          // Parents are created for each file because an archive need not contain separate
          // directory entries.
          target.getParentFile().mkdirs();
          try (FileOutputStream out = new FileOutputStream(target);
                InputStream in = zipFile.getInputStream(entry)) {
            byte[] buf = new byte[1024];
            int size = 0;
            while ((size = in.read(buf)) != -1) {
              out.write(buf, 0, size);
            }
          }
        }
      }
    }
  }

  /**
   * Resolves name under base and accepts it only if the canonical result is base itself or lies
   * inside it. Canonical paths collapse "..", so with base /tmp/out the name "../x" gives /tmp/x,
   * which fails the test and throws.
   */
  private static File entryFile(File base, String name) throws IOException {
    File target = new File(base, name);
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // Appending File.separator to the prefix stops a sibling such as /tmp/out2 from passing as
    // inside /tmp/out.
    if (!targetPath.equals(basePath)
          && !targetPath.startsWith(basePath + File.separator)) {
      throw new IOException("Entry is outside of the output folder: " + name);
    }
    return target;
  }

}
