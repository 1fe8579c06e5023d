/*
 * Stand-in for z/OS: the z/OS file API's ZFile, with only the members that the steps call, since
 * z/OS is not on this machine. It keeps data sets in one folder, $ZOS_DATASETS (else /tmp/zos):
 * a sequential data set is a file named by its data set name, a partitioned one (PDS or PDSE) a
 * folder of that name whose members are files, and generation n of a GDG NAME is NAME.GnnnnV00.
 * BPXWDYN's alloc and free tie DD names to data sets in this JVM only.
 */
package com.ibm.jzos;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZFile {
    private static final Pattern RELATIVE_GENERATION = Pattern.compile("(.+)\\(([+-]?\\d+)\\)");
    // A keyword with an optional value, which may hold one level of parentheses: da(A.B(+1)).
    private static final Pattern KEYWORD = Pattern.compile("(\\w+)(?:\\(((?:[^()]|\\([^()]*\\))*)\\))?");
    private static final Map<String, String> DD_NAMES = new HashMap<String, String>();
    private static final AtomicInteger DD_COUNTER = new AtomicInteger();

    private final String actualName;
    private OutputStream out;

    /**
     * Opens a data set by name, or through its DD as //DD:name. Only writing ("w...") opens the
     * data set's content; each write is one record.
     */
    public ZFile(String name, String options) throws ZFileException {
        if (name.toUpperCase().startsWith("//DD:")) {
            actualName = DD_NAMES.get(name.substring(5).toUpperCase());
        } else {
            actualName = resolve(getFullyQualifiedDSN(name));
        }
        if (actualName == null || !dataSetFile(actualName).exists()) {
            throw new ZFileException(name + " is not allocated or does not exist");
        }
        if (options.startsWith("w")) {
            if (!dataSetFile(actualName).isFile()) {
                throw new ZFileException(name + " is not a sequential data set or member");
            }
            try {
                out = new BufferedOutputStream(new FileOutputStream(dataSetFile(actualName)));
            } catch (IOException e) {
                throw new ZFileException(e.getMessage());
            }
        }
    }

    public void write(byte[] record) throws ZFileException {
        try {
            out.write(record);
            // Each record ends with a newline here, so the file reads as plain text; a record
            // write on z/OS stores the bytes as one record with no delimiter.
            out.write('\n');
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    public void close() throws ZFileException {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                throw new ZFileException(e.getMessage());
            }
        }
    }

    public String getActualFilename() {
        return actualName;
    }

    public static String getDefaultHLQ() {
        return System.getProperty("user.name").toUpperCase();
    }

    /** NAME gets the HLQ in front; 'NAME' and //'NAME' stay as they are. Upper case, no quotes. */
    public static String getFullyQualifiedDSN(String name) {
        String dsn = name.startsWith("//") ? name.substring(2) : name;
        if (dsn.startsWith("'")) {
            return dsn.replace("'", "").toUpperCase();
        }
        return (getDefaultHLQ() + "." + dsn).toUpperCase();
    }

    /**
     * The second argument is ignored here and no HLQ is ever added, whereas in JZOS true qualifies
     * an unquoted name with the default HLQ.
     */
    public static String getSlashSlashQuotedDSN(String name, boolean fullyQualified) {
        return "//'" + name.replace("'", "").toUpperCase() + "'";
    }

    /** The data set, or the member for NAME(MEM), exists; NAME(0) and NAME(-1) are generations. */
    public static boolean dsExists(String name) {
        String dsn = resolve(getFullyQualifiedDSN(name));
        return dsn != null && dataSetFile(dsn).exists();
    }

    /**
     * This stub only makes a fresh name and allocates nothing, so opening //DD: with it fails
     * here, while JZOS allocates a DUMMY DD and returns the name the system gave it.
     */
    public static String allocDummyDDName() {
        return String.format("SYS%05d", DD_COUNTER.incrementAndGet());
    }

    /** Takes BPXWDYN's alloc and free texts; other keywords than the ones below are ignored. */
    public static void bpxwdyn(String text) throws RcException {
        Map<String, String> keywords = new HashMap<String, String>();
        String verb = null;
        Matcher matcher = KEYWORD.matcher(text);
        while (matcher.find()) {
            String keyword = matcher.group(1).toLowerCase();
            if (verb == null) {
                verb = keyword;
            }
            keywords.put(keyword, matcher.group(2) == null ? "" : matcher.group(2).trim());
        }
        String dd = keywords.containsKey("fi") ? keywords.get("fi").toUpperCase() : null;
        if ("free".equals(verb) && dd != null) {
            if (DD_NAMES.remove(dd) == null) {
                throw new RcException("DD " + dd + " is not allocated: " + text);
            }
        } else if ("alloc".equals(verb) && dd != null && keywords.containsKey("da")) {
            String requested = keywords.get("da").replace("'", "").toUpperCase();
            String dsn = resolve(requested);
            File file = dsn == null ? null : dataSetFile(dsn);
            if (keywords.containsKey("new")) {
                if (file == null || file.exists()) {
                    throw new RcException("Data set " + requested + " already exists: " + text);
                }
                file.getParentFile().mkdirs();
                boolean created;
                try {
                    created = isPartitioned(keywords) ? file.mkdir() : file.createNewFile();
                } catch (IOException e) {
                    throw new RcException(e.getMessage());
                }
                if (!created) {
                    throw new RcException("Cannot create data set " + dsn);
                }
            } else if (file == null || !file.exists()) {
                throw new RcException("Data set " + requested + " does not exist: " + text);
            }
            DD_NAMES.put(dd, dsn);
        } else {
            throw new RcException("Unsupported request: " + text);
        }
    }

    /** Removes a data set, a partitioned one with its members, or one member. */
    public static void remove(String name) throws ZFileException {
        String dsn = resolve(getFullyQualifiedDSN(name));
        File file = dsn == null ? null : dataSetFile(dsn);
        if (file == null || !file.exists()) {
            throw new ZFileException(name + " does not exist");
        }
        File[] members = file.listFiles();
        if (members != null) {
            for (File member : members) {
                member.delete();
            }
        }
        if (!file.delete()) {
            throw new ZFileException("Cannot remove " + name);
        }
    }

    private static boolean isPartitioned(Map<String, String> keywords) {
        String dir = keywords.get("dir");
        String dsntype = keywords.get("dsntype");
        String like = keywords.get("like");
        String likeDsn = like == null ? null : resolve(like.replace("'", "").toUpperCase());
        return (dir != null && dir.matches("\\d+") && Integer.parseInt(dir) > 0)
                || "PO".equalsIgnoreCase(keywords.get("dsorg"))
                || "PDS".equalsIgnoreCase(dsntype) || "LIBRARY".equalsIgnoreCase(dsntype)
                || (likeDsn != null && dataSetFile(likeDsn).isDirectory());
    }

    /**
     * The actual name of NAME(n), a relative generation: NAME.GnnnnV00 counted from the newest,
     * which may not exist yet for n > 0, or null when there is no such generation. Any other name
     * is returned as it is.
     */
    private static String resolve(String dsn) {
        Matcher relative = RELATIVE_GENERATION.matcher(dsn);
        if (!relative.matches()) {
            return dsn;
        }
        String base = relative.group(1);
        int offset = Integer.parseInt(relative.group(2));
        Pattern generation = Pattern.compile(Pattern.quote(base) + "\\.G(\\d{4})V00");
        List<Integer> generations = new ArrayList<Integer>();
        File[] files = root().listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = generation.matcher(file.getName());
            if (matcher.matches()) {
                generations.add(Integer.parseInt(matcher.group(1)));
            }
        }
        Collections.sort(generations);
        int newest = generations.isEmpty() ? 0 : generations.get(generations.size() - 1);
        if (offset > 0) {
            return String.format("%s.G%04dV00", base, newest + offset);
        }
        int index = generations.size() - 1 + offset;
        return index < 0 ? null : String.format("%s.G%04dV00", base, generations.get(index));
    }

    private static File dataSetFile(String dsn) {
        int open = dsn.indexOf('(');
        if (open < 0) {
            return new File(root(), dsn);
        }
        return new File(new File(root(), dsn.substring(0, open)), dsn.substring(open + 1, dsn.length() - 1));
    }

    private static File root() {
        String folder = System.getenv("ZOS_DATASETS");
        return new File(folder == null || folder.isEmpty() ? "/tmp/zos" : folder);
    }
}
