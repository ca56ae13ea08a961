/*
 * Checks the NTLM client against fixed expected bytes. challenge builds a server CHALLENGE_MESSAGE
 * by hand, respond parses it and computes an AUTHENTICATE_MESSAGE with every input pinned, and
 * field pulls a security buffer out of the resulting bytes. One test runs the whole
 * negotiate-then-authenticate exchange through the security context, two compare the NT and LM
 * responses for the v2, v1 and extended-session-security cases, and the last shows a message of
 * the wrong type refused with reason 1057.
 */
package com.ellefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * NTLM: Type 1, a built challenge, Type 3; the responses against the published MS-NLMP 4.2 values
 * (user "User", domain "Domain", password "Password", server challenge 0123456789abcdef, client
 * challenge aaaaaaaaaaaaaaaa, time 0).
 */
class UtilNTLMSecurityContextTest {

    static final HexFormat HEX = HexFormat.of();

    /** Target info of MS-NLMP 4.2.4: NetBIOS domain "Domain", NetBIOS computer "Server". */
    static byte[] targetInfo() {
        byte[] domain = "Domain".getBytes(StandardCharsets.UTF_16LE);
        byte[] server = "Server".getBytes(StandardCharsets.UTF_16LE);
        // 36 bytes is two pairs of a 4-byte header plus 12 bytes of UTF-16LE name each, 32 in all,
        // then a 4-byte terminating pair of id 0 and length 0.
        return ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 2).putShort((short) 12).put(domain)
                .putShort((short) 1).putShort((short) 12).put(server)
                .putInt(0).array();
    }

    /** A CHALLENGE_MESSAGE with target name "Domain", the given flags and optional target info. */
    static byte[] challenge(int flags, byte[] targetInfo) {
        byte[] name = "Domain".getBytes(StandardCharsets.UTF_16LE);
        int infoLength = targetInfo == null ? 0 : targetInfo.length;
        // The fixed header is 56 bytes, so the target name starts at offset 56 and the target info
        // follows it at 56 + 12 = 68.
        ByteBuffer b = ByteBuffer.allocate(56 + name.length + infoLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        // Length, maximum length, then the offset of the target name.
        b.putShort((short) name.length).putShort((short) name.length).putInt(56);
        b.putInt(flags);
        // The 8-byte server challenge, then 8 reserved zero bytes.
        b.put(HEX.parseHex("0123456789abcdef")).put(new byte[8]);
        b.putShort((short) infoLength).putShort((short) infoLength).putInt(56 + name.length);
        b.put(new byte[] {6, 0, 0x70, 0x17, 0, 0, 0, 0x0f});
        b.put(name);
        if (targetInfo != null)
            b.put(targetInfo);
        return b.array();
    }

    static UtilNTLMAuthenticateMessage respond(byte[] challengeBytes, boolean ntlmV2Only) throws UtilException {
        UtilNTLMChallengeMessage challenge = new UtilNTLMChallengeMessage();
        challenge.parseBytes(challengeBytes);
        UtilNTLMAuthenticateMessage message = new UtilNTLMAuthenticateMessage(
                "User".toCharArray(), "Password".toCharArray(), "Domain", challenge, ntlmV2Only);
        // Setting the client challenge and timestamp before computeNTLMResponse fixes every input
        // of the response, so its bytes can be compared with constants.
        message.clientChallenge = HEX.parseHex("aaaaaaaaaaaaaaaa");
        message.timestamp = new byte[8];
        message.computeNTLMResponse();
        return message;
    }

    /** The security buffer at the header offset, read from a message. */
    static byte[] field(byte[] message, int headerOffset) {
        ByteBuffer b = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        // A security buffer header is a 2-byte length, a 2-byte maximum length and a 4-byte
        // offset; in a Type 3 message the header at 12 is the LM response, at 20 the NT response
        // and at 36 the user name.
        byte[] out = new byte[b.getShort(headerOffset)];
        System.arraycopy(message, b.getInt(headerOffset + 4), out, 0, out.length);
        return out;
    }

    @Test
    void negotiateThenAuthenticate() throws Exception {
        UtilNTLMSecurityContext context = UtilSecurityContextCreator.createNTLMSecurityContext(
                "User".toCharArray(), "Password".toCharArray(), "Domain");

        byte[] type1 = context.getSecurityToken(null);
        assertTrue(UtilNTLMMessage.decode(type1).contains("Domain Name:        DOMAIN"));

        byte[] type3 = context.getSecurityToken(challenge(0xe28a8233, targetInfo()));
        // Byte 8 is the low byte of the message type, just after the 8-byte signature.
        assertEquals(3, type3[8]);
        assertEquals("User", new String(field(type3, 36), StandardCharsets.UTF_16LE));
        byte[] nt = field(type3, 20);
        // NTLMv2: 16-byte proof, then the blob that ends with the challenge's target info.
        assertEquals(16 + 28 + 36 + 4, nt.length);
        String dump = UtilNTLMMessage.decode(type3);
        assertTrue(dump.contains("User Name: User"), dump);
        assertTrue(dump.contains("NT Response Offset:"), dump);
    }

    @Test
    void ntlmV2MatchesPublishedValues() throws Exception {
        UtilNTLMAuthenticateMessage message = respond(challenge(0xe28a8233, targetInfo()), false);
        byte[] type3 = message.getBytes();

        byte[] nt = field(type3, 20);
        byte[] proof = new byte[16];
        System.arraycopy(nt, 0, proof, 0, 16);
        // Only the first 16 bytes, the proof, are compared here; the blob after it is covered by
        // the length check in the exchange test.
        assertEquals("68cd0ab851e51c96aabc927bebef6a1c", HEX.formatHex(proof));
        // The LM response here is 16 bytes of proof followed by the 8-byte client challenge.
        assertEquals("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa", HEX.formatHex(field(type3, 12)));
    }

    @Test
    void ntlmV1MatchesPublishedValues() throws Exception {
        // No target info, no extended session security: NTLMv1 with the LM response.
        byte[] type3 = respond(challenge(0xe2028233, null), false).getBytes();
        assertEquals("67c43011f30298a2ad35ece64f16331c44bdbed927841f94", HEX.formatHex(field(type3, 20)));
        assertEquals("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13", HEX.formatHex(field(type3, 12)));

        // Extended session security: the client challenge takes the LM response's place.
        type3 = respond(challenge(0x820a8233, null), false).getBytes();
        assertEquals("7537f803ae367128ca458204bde7caf81e97ed2683267232", HEX.formatHex(field(type3, 20)));
        // 24 bytes: the 8-byte client challenge followed by 16 zero bytes.
        assertEquals("aaaaaaaaaaaaaaaa" + "00".repeat(16), HEX.formatHex(field(type3, 12)));

        // NTLMv2 only: a v2 response even without target info.
        assertEquals(16 + 28 + 4, respond(challenge(0xe2028233, null), true).ntChallengeResponse.length);
    }

    @Test
    void badChallengeIsRejected() throws Exception {
        UtilNTLMSecurityContext context = UtilSecurityContextCreator.createNTLMSecurityContext(
                "User".toCharArray(), "Password".toCharArray(), "Domain");
        byte[] notAChallenge = challenge(0xe28a8233, targetInfo());
        // Changing the type byte from 2 to 3 keeps the signature but makes the message no
        // challenge.
        notAChallenge[8] = 3;
        UtilException e = assertThrows(UtilException.class, () -> context.getSecurityToken(notAChallenge));
        assertEquals(1057, e.getReason());
        // A 12-byte all-zero array is not a message decode accepts either.
        assertThrows(UtilException.class, () -> UtilNTLMMessage.decode(new byte[12]));
    }
}
