/*
 * Unpacks a container file into a directory of its elements plus a reCreateInfo folder, and packs
 * such a directory back into a container. When written, each block is followed by a little-endian
 * Adler32 checksum. The blocks are a 68-byte header, a zlib-packed name/value info block, zero
 * padding to 4096, a table of two ints per element, a packed list of element names, and then each
 * element's packed bytes. writeToDisk walks this layout forward and saves the header, the info and
 * a tab-separated structure list. rescanFromDisk uses those saved files to rebuild the same
 * layout, and both sides share the offset constants, the name-list format and resolveInside.
 */
package com.rentatec.nfs.bos;

import com.rentatec.nfs.util.Helper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class NgFs_FileElement {
    /**
     * Names of the files kept in the reCreateInfo folder: the raw header, the info pairs as text,
     * and one structure line per element.
     */
    private static final String FN__MAP_DRAWER_HEAD1 = "1_MapDrawer_B68.bin";
    private static final String FN__MAP_DRAWER_HEAD2 = "2_MapDrawer_Info.dat";
    private static final String FN__MAP_DRAWER_STRUCT = "3_structure.csv";
    /**
     * Stripped from the file name when choosing the output directory, and prepended to the name of
     * a repacked file, so extracting new_X and extracting X use the same X.dir.
     */
    public static final String NewFile_Prefix = "new_";
    private static final String MapDrawerInfo_Sep = "\t= ";
    private static final String Sep_structure = "\t";
    /**
     * Offset where the element table starts; the header and info blocks must fit before it.
     */
    private static final int NFS_offsFilesData = 4096;

    private static final int NFS_HeaderSize = 68;
    /**
     * Header offsets read or patched here: element count at 36, packed name-list length at 44 and
     * unpacked name-list length at 48.
     */
    public static final int NFS_Offs_NumElements = 36;
    public static final int NFS_Offs_lenBaseElementPacked = NFS_Offs_NumElements + 8;
    public static final int NFS_Offs_lenBaseElementUnpacked = NFS_Offs_lenBaseElementPacked + 4;
    /**
     * 72, the header size plus the 4-byte checksum written after it, so the packed info block
     * starts here.
     */
    private static final int NFS_Offs_MapdrawerInfos = NFS_HeaderSize + 4;
    private static Logger log = Logger.getLogger(NgFs_FileElement.class);

    private final String Filename;
    
    
    private final String Dir_Output;
    private final String Dir_Info;
    
    private final File nfsFile;
    /**
     * Stays null when no file is given; writeToDisk returns before touching it in that case.
     */
    private File destDir = null;

    public NgFs_FileElement(File nfsFile, String Filename){
        this.nfsFile = nfsFile;
        this.Filename = Filename;
        
        
        if(nfsFile!=null){
            String name = nfsFile.getName();
            if(name.startsWith(NewFile_Prefix)){
                name = name.substring(NewFile_Prefix.length());
            }
            // For example, parent/new_maps.nfs gives parent/maps.nfs.dir.
            destDir = new File(nfsFile.getParent() + File.separator + name + ".dir");
        }

        // When nfsFile is null, Dir_Output is null and Dir_Info is built from the string "null",
        // but writeToDisk never uses them in that case.
        Dir_Output = destDir == null ? null : destDir.getAbsolutePath() + File.separator;
        Dir_Info = Dir_Output + "reCreateInfo" + File.separator;
    }

    public void writeToDisk(){
        if(nfsFile==null)
            return;
        
        // mkdirs returns false if the directory already exists, so an earlier extraction is
        // deleted and creation is retried, up to 10 rounds 100 ms apart. After the tenth failed
        // round the method goes on anyway.
        for(int i=0; i<10; i++){
            if(destDir.mkdirs()){
                break;
            }
            else{
                try {
                    FileUtils.deleteDirectory(destDir);
                } catch (IOException ex) {
                }
            }

            log.info("Error round " + i);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            if(i>=9){
                log.info("Unable to create dir...");
            }
        }

        new File(Dir_Info).mkdirs();
        
        byte[] b = null;
        try {
            b = Helper.getBytesFromFile(nfsFile);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(NgFs_FileElement.class.getName()).log(Level.SEVERE, null, ex);
            throw new UncheckedIOException(ex);
        }
        byte[] buf = null;



        if(nfsFile!=null){
            try(FileOutputStream fos = new FileOutputStream(Dir_Info + FN__MAP_DRAWER_HEAD1)){
                // Only the first 68 header bytes are saved; rescanFromDisk pads or cuts the saved
                // file back to this size.
                fos.write(b, 0, NFS_HeaderSize);
            }
            catch (Exception e){
                System.out.println("Error:" + e);
                e.printStackTrace();
            }
        }

        // The whole file is passed with an offset, and inflation stops at the end of the zlib
        // stream, so the bytes that follow are ignored.
        ResultClass res = unpack(b, NFS_Offs_MapdrawerInfos);
        if(res!=null){
            buf = res.dest;
        }
        else{
            System.out.println("Fehler! Konnte die Mapdrawer-Infos nicht entpacken!");
        }

        if(nfsFile!=null){
            try{
                writeMapDrawerInfo(Dir_Info + FN__MAP_DRAWER_HEAD2, buf);
            }
            catch (Exception e){
                System.out.println("Error:" + e);
                e.printStackTrace();
            }            
        }


        // Each element has an 8-byte entry in the table at 4096, so the name list starts after
        // numElements * 8 bytes plus the table checksum. For example, 3 elements give basePos
        // 4124.
        int numElements = (int)Helper.getLong(b, NFS_Offs_NumElements);
        int lenBaseElementPacked = (int)Helper.getLong(b, NFS_Offs_lenBaseElementPacked);
        // Adds the name list's 4-byte checksum. With a packed length of 100, the first element's
        // data begins at 4124 + 104 = 4228.
        lenBaseElementPacked += 4;
        int basePos = NFS_offsFilesData + numElements * 8 + 4;
        int currentPos = basePos + lenBaseElementPacked;

        
        buf = new byte[lenBaseElementPacked];
        System.arraycopy(b, basePos, buf, 0, buf.length);
        res = unpack(buf, 0);
        if(res == null){
            log.error("Fehler beim Entpacken der baseElements");
            return;
        }

        byte[] dest = new byte[res.dest.length];
        System.arraycopy(res.dest, 0, dest, 0, res.dest.length);

        List<String> baseElements = getBaseElements(dest);

        BufferedWriter controlStream = null;
        if(nfsFile!=null){
            try{
                controlStream = new BufferedWriter(new FileWriter(Dir_Info + FN__MAP_DRAWER_STRUCT));
            }
           catch (Exception e){
               System.out.println("Error:" + e);
               e.printStackTrace();
            }
        }

        
        
        // The unpacked name list must hold at least numElements names, in the same order as the
        // table entries.
        for(int eltIdx = 0; eltIdx < numElements; eltIdx ++){
            String fileName = baseElements.get(eltIdx);
            // Reads the second int of the element's table entry, its packed size; the first int is
            // the offset of its name in the name list.
            int len = (int)Helper.getLong(b, NFS_offsFilesData + eltIdx * 8 + 4);
            
            buf = new byte[len];

            int numBytesShortend = 0;
            // A size that runs past the end of the file is cut. For example, 500 bytes with 300
            // left copies 300 bytes, leaves the last 200 of buf zero and reports 200 to unpack.
            if(len > b.length - currentPos){
                log.error("Gek?rzt!! Von " + len + " auf " + (b.length - currentPos));
                numBytesShortend = len - (b.length - currentPos);
                len = b.length - currentPos;
            }
            System.arraycopy(b, currentPos, buf, 0, len);

            
            MapDrawerElement element = new MapDrawerElement(fileName);
            element.setBytesPacked(buf, currentPos);
            
            element.unpack(controlStream, Sep_structure, numBytesShortend);

            if(destDir!=null){
                try{
                    // resolveInside throws for names that lead outside destDir; the error is
                    // logged and the element is skipped, while currentPos still advances.
                    FileOutputStream fos = new FileOutputStream(resolveInside(destDir, fileName));
                    fos.write(element.getBytesUnpacked());
                    fos.close();
                }
                catch (Exception e){
                    log.error(e, e);
                }
            }

            // Advances by the copied length, which is the clamped one when the data was cut.
            currentPos += len;
        }

        try{
            if(controlStream!=null)
                controlStream.close();
        }
        catch (IOException e){
            log.error(e, e);
        }
    }

    /**
     * Packs the folder into new_FileName beside it. On any error the half-written file is deleted
     * and the error is thrown on.
     */
    public static void rescanFromDisk(File FileNameDir, String FileName) throws IOException{
        // The output is written beside the directory as new_FileName, so the source container is
        // not overwritten.
        File nfsFile = new File(FileNameDir.getParent() + File.separator + NewFile_Prefix + FileName);
        DataOutputStream destFos = null;
        try{
            String Dir_Output = FileNameDir.getAbsolutePath() + File.separator;
            String Dir_Info = Dir_Output + "reCreateInfo" + File.separator;
            
            destFos =
                    new DataOutputStream(new FileOutputStream(nfsFile));

            List<String> baseElements = FileUtils.readLines(new File(Dir_Info + FN__MAP_DRAWER_STRUCT), "UTF-8");
            // createBaseElements replaces each line of this list with its first column, which is
            // why the structure file is read again further down.
            byte[] baseElement = createBaseElements(baseElements);
            byte[] lengthBytesBaseElementUnpacked = intToBytes(baseElement.length, ByteOrder.LITTLE_ENDIAN);
            Map<String, Integer> names = transformBaseElement(baseElement);
            // Both the name-to-offset map and the ordered name list are taken from the unpacked
            // bytes, so every name in elements is a key of names. With duplicate names the later
            // offset wins.
            List<String> elements = getBaseElements(baseElement);

            baseElement = packBytes(baseElement);
            byte[] lengthBytesBaseElementPacked = intToBytes(baseElement.length, ByteOrder.LITTLE_ENDIAN);

            byte[] of_1_headerBytes = FileUtils.readFileToByteArray(new File(Dir_Info + FN__MAP_DRAWER_HEAD1));
            // Arrays.copyOf truncates a longer saved header or pads a shorter one with zeros, so
            // the patches below stay in range.
            of_1_headerBytes = Arrays.copyOf(of_1_headerBytes, NFS_HeaderSize);

            // The table is sized from this stored count, so the structure file must list the same
            // number of elements, or putInt overflows or leaves zero entries.
            int numElements = (int)Helper.getLong(of_1_headerBytes, NFS_Offs_NumElements);

            System.arraycopy(lengthBytesBaseElementPacked, 0, of_1_headerBytes, NFS_Offs_lenBaseElementPacked, 4);
            System.arraycopy(lengthBytesBaseElementUnpacked, 0, of_1_headerBytes, NFS_Offs_lenBaseElementUnpacked, 4);

            List<String> strings = FileUtils.readLines(new File(Dir_Info + FN__MAP_DRAWER_HEAD2), "UTF-8");
            // All info pairs together must fit in 4096 bytes, or put throws
            // BufferOverflowException.
            ByteBuffer info = ByteBuffer.allocate(NFS_offsFilesData);
            for(String s : strings){
                String[] arr = s.split(MapDrawerInfo_Sep);
                // Each pair is stored as a zero byte and a length byte for the name, the name
                // bytes, a length byte for the value, and the value bytes. writeMapDrawerInfo
                // reads this same format, and an absent value gets length 0.
                info.put((byte)0);
                info.put((byte)arr[0].getBytes().length);
                info.put(arr[0].getBytes());
                if(arr.length < 2 || arr[1]==null){
                    info.put((byte)0);
                }
                else{
                    info.put((byte)arr[1].getBytes().length);
                    info.put(arr[1].getBytes());
                }
            }

            byte[] bytesToStore = new byte[info.position()];
            info.rewind();
            // rewind moves the position to 0 and get reads exactly position bytes, so
            // info.position() afterwards is again the unpacked length used for header offset 28.
            info.get(bytesToStore);
            byte[] of_2_infoBytes = packBytes(bytesToStore);

            byte[] lengthBytesInfoElementPacked = intToBytes(of_2_infoBytes.length, ByteOrder.LITTLE_ENDIAN);
            // Header offsets 24 and 28 hold the packed and unpacked lengths of the info block.
            System.arraycopy(lengthBytesInfoElementPacked, 0, of_1_headerBytes, 24, 4);

            byte[] lengthBytesInfoElementUnpacked = intToBytes(info.position(), ByteOrder.LITTLE_ENDIAN);
            System.arraycopy(lengthBytesInfoElementUnpacked, 0, of_1_headerBytes, 28, 4);

            writeNChecksum(destFos, of_1_headerBytes);
            writeNChecksum(destFos, of_2_infoBytes);
            // The reader expects the element table at 4096, so this padding only lines up while
            // header, info and their two checksums stay within that size.
            while (destFos.size() < NFS_offsFilesData)
                destFos.write(0);
            
            strings = FileUtils.readLines(new File(Dir_Info + FN__MAP_DRAWER_STRUCT), "UTF-8");
            Map<String, FileInfo> fileInfos = new HashMap<String, FileInfo>();
            for(String s : strings){
                // Each structure line needs nine tab-separated columns: name, version, four b
                // values, page size, extra zeros and byte21. A bad number throws, which deletes
                // the output.
                String[] arr = s.split(Sep_structure);
                FileInfo fileInfo = new FileInfo();
                fileInfo.fileVersion = Integer.valueOf(arr[1]);
                fileInfo.b1 = Integer.valueOf(arr[2]);
                fileInfo.b2 = Integer.valueOf(arr[3]);
                fileInfo.b3 = Integer.valueOf(arr[4]);
                fileInfo.b4 = Integer.valueOf(arr[5]);
                fileInfo.pageSize = Integer.valueOf(arr[6]);
                fileInfo.numAdditionalZeros = Integer.valueOf(arr[7]);
                fileInfo.byte21 = Integer.valueOf(arr[8]);
                fileInfos.put(arr[0], fileInfo);
            }

            ByteBuffer structure = ByteBuffer.allocate(numElements * 8);
            structure.order(ByteOrder.LITTLE_ENDIAN);
            Map<String, MapDrawerElement> fileBytes = new HashMap<String, MapDrawerElement>();
            int num = 0;
            for(String elementName : elements){
                Integer positionOfName = names.get(elementName);
                FileInfo fileInfo = fileInfos.get(elementName);
                // Each table entry is the offset of the name's length prefix in the unpacked name
                // list, followed by the element's packed size, both little-endian.
                structure.putInt(positionOfName);

                MapDrawerElement element = new MapDrawerElement(elementName);
                File thisFile = resolveInside(FileNameDir, elementName);
                byte[] b = FileUtils.readFileToByteArray(thisFile);
                element.setBytesUnpacked(b);
                // Every element is packed in a first pass because its packed size must be in the
                // table, and the table is written before any element data.
                element.pack(num, fileInfo);
                fileBytes.put(elementName, element);
                
                int size = element.getBytesPacked().length;
                structure.putInt(size);

                num ++;
            }
            structure.rewind();
            bytesToStore = new byte[structure.capacity()];
            structure.get(bytesToStore);

            writeNChecksum(destFos, bytesToStore);
            writeNChecksum(destFos, baseElement);            

            destFos.flush();
            // DataOutputStream.size counts the bytes written so far, which gives the file offset
            // of the first element's data. This matches the reader's basePos plus the name list
            // and its checksum.
            int currentPos = destFos.size();

            num = 0;
            FileInfo fileInfo = null;
            for(String elementName : elements){
                fileInfo = fileInfos.get(elementName);
                MapDrawerElement element = fileBytes.get(elementName);
                // In a second pass each element gets its final offset, index and version before
                // its bytes go out; currentPos grows by each packed length.
                element.adjustPosition(currentPos, num, fileInfo.fileVersion);
                destFos.write(element.getBytesPacked());
                currentPos += element.getBytesPacked().length;
                num++;
            }

            // version 3 files get one trailing zero byte
            if(fileInfo.fileVersion == 3)
                destFos.write(0);


            destFos.close();
        }
        catch (Exception e){
            System.out.println(e);
            e.printStackTrace();
            // Closes quietly and deletes the partial file. Only an IOException or an unchecked
            // exception can reach this point, so the rethrow fits the throws clause.
            if(destFos != null){
                IOUtils.closeQuietly(destFos);
                nfsFile.delete();
            }
            throw e;
        }
    }

    /**
     * Both paths are canonicalized and the target must start with the base path plus a separator.
     * The separator keeps a sibling such as maps.nfs.dir2 from matching maps.nfs.dir, and a name
     * such as "." resolves to the base itself and is rejected.
     */
    private static File resolveInside(File baseDir, String name) throws IOException{
        File base = baseDir.getAbsoluteFile().getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        if(!basePath.endsWith(File.separator))
            basePath += File.separator;
        if(!target.getPath().startsWith(basePath))
            throw new IOException("Element name outside of directory: " + name);
        return target;
    }

    /**
     * Writes the data, then its Adler32 value as four little-endian bytes; the reader skips these
     * four bytes and does not check them.
     */
    private static void writeNChecksum(DataOutputStream out, byte[] data) throws IOException{
         Adler32 sum = new Adler32();
        out.write(data);
        sum.reset();
        sum.update(data);
        byte[] checksumElements = intToBytes((int) sum.getValue(), ByteOrder.LITTLE_ENDIAN);
        out.write(checksumElements);
    }
     
    /**
     * Parses records made of a two-byte length read by Helper.getInt followed by that many bytes,
     * decoded with the platform charset. An empty array gives an empty list.
     */
    private static List<String> getBaseElements(byte[] b){
        List<String> names = new ArrayList<String>();
        int i=0;
        while(i < b.length){
            int len = Helper.getInt(b, i);
            i+=2;
            String name = new String(b, i, len);
            i+=len;
            names.add(name);
        }
        return names;

    }

    /**
     * Writes each name as a length byte, a zero byte and the name bytes. For example, "ab" and "c"
     * give the 7 bytes 2,0,a,b,1,0,c.
     */
    private static byte[] createBaseElements(List<String> baseElements){
        int len = 0;
        for(int i=0; i<baseElements.size(); i++){
            String FileName = baseElements.get(i).split(Sep_structure)[0];
            baseElements.set(i, FileName);
            len += FileName.getBytes().length + 2;
        }
        byte[] b = new byte[len];
        int currentPos = 0;
        for(String s : baseElements){
            byte[] sb = s.getBytes();
            b[currentPos++] = (byte)sb.length;
            b[currentPos++] = 0;
            System.arraycopy(sb, 0, b, currentPos, sb.length);
            currentPos += sb.length;
        }
        return b;
     }

    /**
     * Maps each name to the offset of its length prefix. With the bytes 2,0,a,b,1,0,c, "ab" maps
     * to 0 and "c" maps to 4.
     */
    private static Map<String, Integer> transformBaseElement(byte[] b){
        Map<String, Integer> names = new HashMap<String, Integer>();
        int i=0;
        while(i < b.length){
            int len = Helper.getInt(b, i);
            int pos = i;

            i+=2;
            String name = new String(b, i, len);
            i+=len;

            names.put(name, pos);
        }
        return names;
    }

    /**
     * For example, 300 in little-endian order gives the bytes 0x2C, 0x01, 0x00, 0x00.
     */
    private static  byte[] intToBytes(int i, ByteOrder order){
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(order);
        buf.putInt(i);
        buf.rewind();
        byte[] bytesToStore = new byte[buf.capacity()];
        buf.get(bytesToStore);
        return bytesToStore;
    }

    /**
     * Uses a zlib-wrapped stream, which the default Inflater in unpack expects, in a single
     * deflate call into a 200000-byte buffer. Returns null if an exception is thrown.
     */
    private static byte[] packBytes(byte[] b){
        try{
            byte[] bOut = null;
            byte[] output = new byte[200000];
            Deflater compresser = new Deflater(Deflater.BEST_SPEED, false);
            compresser.setInput(b);
            compresser.finish();
            int compressedDataLength = compresser.deflate(output);
            compresser.end();
            bOut = new byte[compressedDataLength];
            System.arraycopy(output, 0, bOut, 0, bOut.length);
            return bOut;
        }
        catch(Exception e){
            return null;
        }
    }


    /**
     * Inflates into a 13 MiB scratch buffer until inflate returns 0, then copies out only the
     * bytes produced. numPackedBytes counts the input consumed, since getRemaining gives what is
     * left after the stream ends. Any exception yields null.
     */
    private ResultClass unpack(byte[] packed, int offset){
        ResultClass result = null;
        try{
            int size = 13631488; // Entspricht 13MB...
            byte[] dest = new byte[size];
            Inflater decompressor = new Inflater();
            decompressor.setInput(packed, offset, packed.length - offset);
            int num;
            int bytesRead = 0;
            while (true){
                num = decompressor.inflate(dest, bytesRead, dest.length - bytesRead);
                if (num <= 0)
                    break;
                bytesRead += num;
            }

            int numAvail = decompressor.getRemaining();
            decompressor.end();
            result = new ResultClass();
            result.numPackedBytes = packed.length - offset - numAvail;
            result.dest = new byte[bytesRead];
            System.arraycopy(dest, 0, result.dest, 0, bytesRead);
        }
        catch(Exception e){
            result = null;
        }
        return result;
    }

    private void writeMapDrawerInfo(String filename, byte[] b){
        try(BufferedWriter fos = new BufferedWriter(new FileWriter(filename))){
            
            int i=0;
            while(i < b.length){
                // Reads the two-byte name length written as a zero byte then a length byte by
                // rescanFromDisk.
                int len = Helper.getInt_BE(b, i);
                i+=2;
                String name = new String(b, i, len);
                i+=len;
                len = b[i];
                // Turns the signed byte into 0 to 255; for example, -56 becomes 200.
                if(len < 0)
                    len += 256;
                i++;
                String value = new String(b, i, len);
                i+=len;

                try{
                    fos.write(name + MapDrawerInfo_Sep + value + "\n");
                }
                catch(Exception e){
                	len = 4;
                }
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
    }
}
