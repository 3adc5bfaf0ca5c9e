/*
 * Answers whether a Deserializers set has one for a type, and always answers false for any
 * arguments.
 */
package unnamed;

import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.deser.Deserializers;

public abstract class BeanDeserializersHelper {
    public static boolean hasDeserializer(Deserializers instance, DeserializationConfig config, Class valueType) {
        return false;
    }
}
