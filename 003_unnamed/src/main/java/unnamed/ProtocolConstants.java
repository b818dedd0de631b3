/*
 * Holds fixed protocol codes as shared byte arrays, each built once by HexParser.parse from the
 * four-digit hex string its field name repeats, so CODE_8000 comes from "8000". Fields and static
 * blocks run top to bottom when the class is first used. An exception from parse anywhere fails
 * that initialisation and leaves the whole class unusable for the rest of the process, not just
 * the field being built.
 */
package unnamed;

final class ProtocolConstants {
    /**
     * The arrays are shared by every caller and must be treated as read-only; writing into one
     * would change that code for all later users.
     */
    protected static final byte[] CODE_8000 = HexParser.parse("8000");
    protected static final byte[] CODE_0001 = HexParser.parse("0001");
    static {
        HexParser.parse("8004");
        HexParser.parse("0005");
    }
    /**
     * Comparing received bytes with one of these needs Arrays.equals or a byte-by-byte check,
     * because == on arrays compares identity, not content.
     */
    protected static final byte[] CODE_0006 = HexParser.parse("0006");
    protected static final byte[] CODE_8007 = HexParser.parse("8007");
    protected static final byte[] CODE_0008 = HexParser.parse("0008");
    protected static final byte[] CODE_8009 = HexParser.parse("8009");
    protected static final byte[] CODE_0026 = HexParser.parse("0026");
    protected static final byte[] CODE_8027 = HexParser.parse("8027");
    static {
        HexParser.parse("800A");
        HexParser.parse("000B");
        HexParser.parse("800C");
        HexParser.parse("000D");
    }
    /**
     * Being arrays built by a method call, these are not compile-time constants; other classes
     * read them at run time, and the first read runs this class's whole initialiser.
     */
    protected static final byte[] CODE_800E = HexParser.parse("800E");
    protected static final byte[] CODE_000F = HexParser.parse("000F");
    protected static final byte[] CODE_0010 = HexParser.parse("0010");
    static {
        HexParser.parse("8032");
    }
    protected static final byte[] CODE_0033 = HexParser.parse("0033");
    /**
     * Codes from here through CODE_0115 lead with 81 or 01; CODE_010C to CODE_0115 come after
     * CODE_8119 out of numeric order, which changes nothing since each field is built from its own
     * string.
     */
    protected static final byte[] CODE_8100 = HexParser.parse("8100");
    protected static final byte[] CODE_0101 = HexParser.parse("0101");
    protected static final byte[] CODE_0102 = HexParser.parse("0102");
    protected static final byte[] CODE_8103 = HexParser.parse("8103");
    protected static final byte[] CODE_8104 = HexParser.parse("8104");
    protected static final byte[] CODE_0105 = HexParser.parse("0105");
    protected static final byte[] CODE_0106 = HexParser.parse("0106");
    protected static final byte[] CODE_8107 = HexParser.parse("8107");
    static {
        HexParser.parse("8108");
    }
    protected static final byte[] CODE_0109 = HexParser.parse("0109");
    protected static final byte[] CODE_010A = HexParser.parse("010A");
    protected static final byte[] CODE_810B = HexParser.parse("810B");
    protected static final byte[] CODE_8116 = HexParser.parse("8116");
    protected static final byte[] CODE_0117 = HexParser.parse("0117");
    protected static final byte[] CODE_0118 = HexParser.parse("0118");
    protected static final byte[] CODE_8119 = HexParser.parse("8119");
    protected static final byte[] CODE_010C = HexParser.parse("010C");
    protected static final byte[] CODE_810D = HexParser.parse("810D");
    protected static final byte[] CODE_810E = HexParser.parse("810E");
    protected static final byte[] CODE_010F = HexParser.parse("010F");
    protected static final byte[] CODE_0110 = HexParser.parse("0110");
    protected static final byte[] CODE_8111 = HexParser.parse("8111");
    protected static final byte[] CODE_0112 = HexParser.parse("0112");
    protected static final byte[] CODE_8113 = HexParser.parse("8113");
    protected static final byte[] CODE_8114 = HexParser.parse("8114");
    protected static final byte[] CODE_0115 = HexParser.parse("0115");
    /**
     * Codes from here lead with 82 or 02, except CODE_8010, CODE_0011, CODE_8300 and CODE_0301
     * further down.
     */
    protected static final byte[] CODE_8200 = HexParser.parse("8200");
    protected static final byte[] CODE_0201 = HexParser.parse("0201");
    protected static final byte[] CODE_8202 = HexParser.parse("8202");
    protected static final byte[] CODE_0203 = HexParser.parse("0203");
    protected static final byte[] CODE_0204 = HexParser.parse("0204");
    protected static final byte[] CODE_8205 = HexParser.parse("8205");
    protected static final byte[] CODE_8206 = HexParser.parse("8206");
    protected static final byte[] CODE_0207 = HexParser.parse("0207");
    protected static final byte[] CODE_0208 = HexParser.parse("0208");
    protected static final byte[] CODE_8209 = HexParser.parse("8209");
    protected static final byte[] CODE_020A = HexParser.parse("020A");
    protected static final byte[] CODE_820B = HexParser.parse("820B");
    protected static final byte[] CODE_820C = HexParser.parse("820C");
    protected static final byte[] CODE_020D = HexParser.parse("020D");
    protected static final byte[] CODE_0212 = HexParser.parse("0212");
    protected static final byte[] CODE_8213 = HexParser.parse("8213");
    protected static final byte[] CODE_8214 = HexParser.parse("8214");
    protected static final byte[] CODE_0215 = HexParser.parse("0215");
    protected static final byte[] CODE_8218 = HexParser.parse("8218");
    protected static final byte[] CODE_0219 = HexParser.parse("0219");
    protected static final byte[] CODE_0226 = HexParser.parse("0226");
    protected static final byte[] CODE_8227 = HexParser.parse("8227");
    protected static final byte[] CODE_0228 = HexParser.parse("0228");
    protected static final byte[] CODE_8229 = HexParser.parse("8229");
    protected static final byte[] CODE_822A = HexParser.parse("822A");
    protected static final byte[] CODE_022B = HexParser.parse("022B");
    protected static final byte[] CODE_822C = HexParser.parse("822C");
    protected static final byte[] CODE_022D = HexParser.parse("022D");
    protected static final byte[] CODE_822E = HexParser.parse("822E");
    protected static final byte[] CODE_022F = HexParser.parse("022F");
    protected static final byte[] CODE_0230 = HexParser.parse("0230");
    protected static final byte[] CODE_8231 = HexParser.parse("8231");
    protected static final byte[] CODE_0232 = HexParser.parse("0232");
    protected static final byte[] CODE_8233 = HexParser.parse("8233");
    protected static final byte[] CODE_8234 = HexParser.parse("8234");
    protected static final byte[] CODE_0235 = HexParser.parse("0235");
    protected static final byte[] CODE_8236 = HexParser.parse("8236");
    protected static final byte[] CODE_0237 = HexParser.parse("0237");
    protected static final byte[] CODE_8238 = HexParser.parse("8238");
    protected static final byte[] CODE_0239 = HexParser.parse("0239");
    protected static final byte[] CODE_823A = HexParser.parse("823A");
    protected static final byte[] CODE_023B = HexParser.parse("023B");
    protected static final byte[] CODE_023C = HexParser.parse("023C");
    protected static final byte[] CODE_823D = HexParser.parse("823D");
    protected static final byte[] CODE_023E = HexParser.parse("023E");
    protected static final byte[] CODE_823F = HexParser.parse("823F");
    protected static final byte[] CODE_0240 = HexParser.parse("0240");
    protected static final byte[] CODE_8241 = HexParser.parse("8241");
    protected static final byte[] CODE_0248 = HexParser.parse("0248");
    protected static final byte[] CODE_8249 = HexParser.parse("8249");
    protected static final byte[] CODE_8250 = HexParser.parse("8250");
    protected static final byte[] CODE_0251 = HexParser.parse("0251");
    protected static final byte[] CODE_8252 = HexParser.parse("8252");
    protected static final byte[] CODE_0253 = HexParser.parse("0253");
    protected static final byte[] CODE_8254 = HexParser.parse("8254");
    protected static final byte[] CODE_0255 = HexParser.parse("0255");
    static {
        HexParser.parse("8260");
        HexParser.parse("0261");
        HexParser.parse("8262");
        HexParser.parse("0263");
        HexParser.parse("8264");
        HexParser.parse("0265");
        HexParser.parse("8270");
    }
    protected static final byte[] CODE_0271 = HexParser.parse("0271");
    static {
        HexParser.parse("8272");
    }
    protected static final byte[] CODE_0273 = HexParser.parse("0273");
    /**
     * These four sit among the 02 and 82 codes; where a field stands in the list has no effect on
     * its value.
     */
    protected static final byte[] CODE_8010 = HexParser.parse("8010");
    protected static final byte[] CODE_0011 = HexParser.parse("0011");
    protected static final byte[] CODE_8300 = HexParser.parse("8300");
    protected static final byte[] CODE_0301 = HexParser.parse("0301");
    protected static final byte[] CODE_8274 = HexParser.parse("8274");
    protected static final byte[] CODE_0275 = HexParser.parse("0275");
    protected static final byte[] CODE_0276 = HexParser.parse("0276");
    protected static final byte[] CODE_8277 = HexParser.parse("8277");
    protected static final byte[] CODE_8278 = HexParser.parse("8278");
    protected static final byte[] CODE_0279 = HexParser.parse("0279");
    protected static final byte[] CODE_027A = HexParser.parse("027A");
    protected static final byte[] CODE_827B = HexParser.parse("827B");
    protected static final byte[] CODE_827C = HexParser.parse("827C");
    protected static final byte[] CODE_027D = HexParser.parse("027D");
    protected static final byte[] CODE_027E = HexParser.parse("027E");
    protected static final byte[] CODE_827F = HexParser.parse("827F");
    protected static final byte[] CODE_8280 = HexParser.parse("8280");
    protected static final byte[] CODE_0281 = HexParser.parse("0281");
    protected static final byte[] CODE_8282 = HexParser.parse("8282");
    protected static final byte[] CODE_0283 = HexParser.parse("0283");
    protected static final byte[] CODE_8284 = HexParser.parse("8284");
    protected static final byte[] CODE_0285 = HexParser.parse("0285");
    protected static final byte[] CODE_8286 = HexParser.parse("8286");
    protected static final byte[] CODE_0287 = HexParser.parse("0287");
    protected static final byte[] CODE_8288 = HexParser.parse("8288");
    protected static final byte[] CODE_0289 = HexParser.parse("0289");
    protected static final byte[] CODE_828A = HexParser.parse("828A");
    protected static final byte[] CODE_028B = HexParser.parse("028B");
    static {
        HexParser.parse("8D42");
    }
    /**
     * From here the leading pairs are 0D, 8D, 02, 82, 0C and 8C; CODE_0210 and CODE_8211 could
     * move beside the other 02 and 82 codes without any effect.
     */
    protected static final byte[] CODE_0D43 = HexParser.parse("0D43");
    protected static final byte[] CODE_8D45 = HexParser.parse("8D45");
    protected static final byte[] CODE_0D44 = HexParser.parse("0D44");
    protected static final byte[] CODE_0210 = HexParser.parse("0210");
    protected static final byte[] CODE_8211 = HexParser.parse("8211");
    static {
        HexParser.parse("8C32");
    }
    protected static final byte[] CODE_0C33 = HexParser.parse("0C33");
    protected static final byte[] CODE_8C36 = HexParser.parse("8C36");
    protected static final byte[] CODE_0C37 = HexParser.parse("0C37");
    protected static final byte[] CODE_8C3A = HexParser.parse("8C3A");
    protected static final byte[] CODE_0C3B = HexParser.parse("0C3B");
    protected static final byte[] CODE_8C3E = HexParser.parse("8C3E");
    protected static final byte[] CODE_0C3F = HexParser.parse("0C3F");
}
