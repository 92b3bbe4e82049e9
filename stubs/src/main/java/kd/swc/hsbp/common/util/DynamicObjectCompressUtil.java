// Stand-in for the payroll base's DynamicObjectCompressUtil: a DynamicObject read back from gzipped, Base64 Java serialization.
package kd.swc.hsbp.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectCompressUtil {

    public static DynamicObject decompressFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))) {
            return (DynamicObject) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
