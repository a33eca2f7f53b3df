/*
 * Static ZIP unpacker driven one entry per call. open resets counters and log lines, opens the
 * stream from a file or an asset and sets active; GameLoop then calls extractNext on each pass
 * while active is true; reaching the end of the archive calls close and requests a settings save.
 * Directory entries create folders and log a summary for the previous folder, while file entries
 * are written unless a file of the same size already exists. Every entry path must resolve inside
 * the output directory, and all errors end up as log lines.
 */
package soft.game.battle;

import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 数据包解压器 - 将ZIP格式的资源包解压到指定目录
 *
 * 逐条目读取ZIP内容，已存在且大小一致的文件跳过。
 */
public final class PackageExtractor {

    /** 日志输出缓冲区（存储最近的提示/进度信息） */
    public static String[] logLines = { "", "", "", "", "", "", "", "", "" };

    /** 当前ZIP输入流 */
    private static ZipInputStream zipStream;

    /** 当前正在处理的ZIP条目 */
    private static ZipEntry currentEntry;

    /** 目标输出目录 */
    private static String outputDir = "";

    /** 解压器是否激活（正在运行） */
    public static boolean active = false;

    /** 已处理的条目总数 */
    public static int entryCount = 0;

    /** 跳过的文件数（已存在且大小一致） */
    private static int skipCount = 0;

    /** 成功解压的文件数 */
    private static int extractedCount = 0;

    /** 当前正在创建文件夹的路径 */
    private static String currentDir = "";

    /**
     * 处理ZIP中的下一个条目
     */
    public static void extractNext() {
        // Each call handles at most one entry, but a large file is still copied in full within
        // this one call.
        try {
            // 读取下一个条目，没有则结束
            if ((PackageExtractor.currentEntry = PackageExtractor.zipStream
                    .getNextEntry()) != null) {
                // 获取到当前的实际文件名
                String entryName = PackageExtractor.currentEntry.getName();
                // 文件的原始大小
                long entrySize = PackageExtractor.currentEntry.getSize();
                String readString = entryName;
                // 拼接输出目录
                entryName = PackageExtractor.outputDir + File.separator
                        + entryName;
                // For outputDir data and entry img/a.png this gives data/img/a.png on a system
                // whose separator is a slash.
                readString = entryName;

                // 条目路径必须位于输出目录之内
                if (!PackageExtractor.isInsideOutputDir(new File(readString))) {
                    // A name such as ../x resolves outside the output directory and is rejected;
                    // the catch below logs it and the next call reads the following entry.
                    throw new IOException("Invalid zip entry: "
                            + PackageExtractor.currentEntry.getName());
                }

                // 目录条目：不存在则创建文件夹
                if (PackageExtractor.currentEntry.isDirectory()) {
                    if (!new File(readString).exists()) {
                        // 创建文件夹
                        new File(readString).mkdirs();
                    }

                    // 检测有没有建立过文件夹
                    if (PackageExtractor.currentDir != "") {
                        // 输出上一目录的统计日志
                        PackageExtractor.addLog(TextTables.unpackResultMessages[1]
                                + ":"
                                + PackageExtractor.currentDir
                                + "   ["
                                + TextTables.unpackResultMessages[2]
                                + " "
                                + PackageExtractor.extractedCount
                                + " "
                                + TextTables.unpackResultMessages[3]
                                + " "
                                + PackageExtractor.skipCount + "]");
                        // 计数器清理
                        PackageExtractor.skipCount = 0;
                        // Counts restart for the folder just entered, so each summary covers only
                        // the files read since the previous directory entry.
                        PackageExtractor.extractedCount = 0;
                    }
                    // 设置最后处理日志为当前目录
                    PackageExtractor.logLines[8] = readString;
                    // 当前目录设置
                    PackageExtractor.currentDir = readString;
                    // entryCount counts directories and files alike.
                    PackageExtractor.entryCount++;
                } else {
                    boolean alreadyInstalled = false;
                    File realFile = new File(readString);
                    if (realFile.exists()) {
                        // 实际文件流
                        InputStream currentFile;
                        currentFile = new FileInputStream(readString);
                        // 实际文件大小
                        int realSize = currentFile.available();
                        // 实际流关闭
                        currentFile.close();

                        // Only sizes are compared: available on a freshly opened file gives its
                        // length, and getSize is -1 when the archive does not record it, so such
                        // entries are always extracted again.
                        alreadyInstalled = realSize == entrySize;
                    }
                    if (!alreadyInstalled) {
                        // Parent folders are created here too, because the archive need not list a
                        // directory entry before its files.
                        realFile.getParentFile().mkdirs();
                        realFile.createNewFile();

                        FileOutputStream outputStream = new FileOutputStream(
                                realFile);
                        byte[] buffer = new byte[8096];
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // only this entry's bytes are copied.
                        while (true) {
                            int sizeInByte = PackageExtractor.zipStream
                                    .read(buffer);
                            if (sizeInByte != -1) {
                                // 写文件
                                outputStream.write(buffer, 0, sizeInByte);
                            } else {
                                break;
                            }
                        }
                        // 流关闭
                        outputStream.flush();
                        outputStream.close();
                        // 成功数量增加
                        PackageExtractor.extractedCount++;
                    } else {
                        // 已存在且大小一致，跳过
                        PackageExtractor.skipCount++;
                    }
                    PackageExtractor.entryCount++;
                }
            } else {
                // 压缩包已完成 结束任务
                GameData.levelUpCount = 0;
                // levelUpCount 0 plus a settings save make GameLoop rewrite config.ini on its next
                // idle pass if the line changed; close then clears active so GameLoop stops
                // calling.
                GameData.settingsSaveRequested = true;
                PackageExtractor.close();
                GameData.lastEvent = 0;
                GameData.titleText = "数据包安装已完成!";
            }
        } catch (Exception e) {
            // 异常信息写入日志
            PackageExtractor.addLog(TextTables.unpackResultMessages[0] + ":"
                    + e.toString());
        }
    }

    /**
     * 打开数据包，按GameData.stage从文件或assets读取
     *
     * @param resources 资源
     * @param filename  数据包文件名
     * @param filepath  输出目录
     */
    public static void open(Resources resources, String filename,
            String filepath) throws IOException {
        // Counters and all nine log lines are reset so progress for a new archive starts from
        // zero.
        PackageExtractor.entryCount = 0;
        PackageExtractor.skipCount = 0;
        PackageExtractor.extractedCount = 0;
        PackageExtractor.logLines[0] = "";
        PackageExtractor.logLines[1] = "";
        PackageExtractor.logLines[2] = "";
        PackageExtractor.logLines[3] = "";
        PackageExtractor.logLines[4] = "";
        PackageExtractor.logLines[5] = "";
        PackageExtractor.logLines[6] = "";
        PackageExtractor.logLines[7] = "";
        PackageExtractor.logLines[8] = "";
        // packSource 0 treats filename as a file-system path. Any other value opens it as an asset
        // name.
        if (GameData.packSource == 0) {
            PackageExtractor.zipStream = new ZipInputStream(
                    new FileInputStream(filename));
        } else {
            // 取得资源文件
            PackageExtractor.zipStream = new ZipInputStream(resources.getAssets().open(filename));
        }

        PackageExtractor.outputDir = filepath;
        // Set last, so extraction starts only once the stream and output directory are in place;
        // if opening throws, the exception reaches the caller and active keeps its old value.
        PackageExtractor.active = true;
    }

    // 判断目标文件是否位于输出目录之内
    private static boolean isInsideOutputDir(File target) throws IOException {
        // Canonical paths resolve .. and symbolic links, and the trailing separator stops a
        // sibling such as data2 from matching a base of data.
        String base = new File(PackageExtractor.outputDir + File.separator)
                .getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        String path = target.getCanonicalPath();
        // The second test accepts the output directory itself, for an entry that resolves exactly
        // to data.
        return path.startsWith(base) || (path + File.separator).equals(base);
    }

    // 装载日志
    private static void addLog(String newLog) {
        // Shifts entries 1 to 7 up by one and drops entry 0; entry 8 is left alone because it
        // holds the current folder name.
        PackageExtractor.logLines[0] = PackageExtractor.logLines[1];
        PackageExtractor.logLines[1] = PackageExtractor.logLines[2];
        PackageExtractor.logLines[2] = PackageExtractor.logLines[3];
        PackageExtractor.logLines[3] = PackageExtractor.logLines[4];
        PackageExtractor.logLines[4] = PackageExtractor.logLines[5];
        PackageExtractor.logLines[5] = PackageExtractor.logLines[6];
        PackageExtractor.logLines[6] = PackageExtractor.logLines[7];
        PackageExtractor.logLines[7] = newLog;
    }

    /**
     * 关闭解压器，释放ZIP输入流和相关资源
     */
    public static void close() throws IOException {
        // Must follow open, because zipStream is null before it and after close.
        PackageExtractor.active = false;
        PackageExtractor.currentEntry = null;
        // active is already false here, so GameLoop stops calling extractNext even if closing the
        // stream throws.
        PackageExtractor.zipStream.close();
        PackageExtractor.zipStream = null;

        // Log lines are emptied too, so nothing from the finished archive remains in the buffer.
        PackageExtractor.logLines[0] = "";
        PackageExtractor.logLines[1] = "";
        PackageExtractor.logLines[2] = "";
        PackageExtractor.logLines[3] = "";
        PackageExtractor.logLines[4] = "";
        PackageExtractor.logLines[5] = "";
        PackageExtractor.logLines[6] = "";
        PackageExtractor.logLines[7] = "";
        PackageExtractor.logLines[8] = "";
    }

    /**
     * Empty override: all state in this class is static, so there is nothing per instance to
     * release.
     */
    @Override
    public final void finalize() {
    }
}
