/*
 * Defines protobuf-lite messages: Message holds four strings, an optional MessageContext and a
 * repeated list of MessagePacket, and MessagePacket holds scalars, a bytes field and a
 * string-to-bytes map. Setters are private and are reached only through each type's Builder, which
 * calls copyOnWrite before every change so that messages returned by build stay fixed. Encoding
 * runs through writeTo and getSerializedSize, which must agree field for field and skip default
 * values. Decoding goes from the static parseFrom overloads through GeneratedMessageLite into the
 * MERGE_FROM_STREAM branch of dynamicMethod. Each type keeps one frozen default instance that
 * seeds builders, parsers and clear methods.
 */
package norroren.com.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Silences IDE warnings for public members that have no caller in this file, and for uses of the
 * deprecated getPayload accessors that stay here for interface compatibility.
 */
@SuppressWarnings({"WeakerAccess", "unused", "RedundantSuppression", "deprecation"})
public final class MessageFactory {
    // The class only groups the nested message types and holds no state, so the private
    // constructor keeps it from being instantiated.
    private MessageFactory() {
    }

    // The body is empty, so the registry passed in is returned to the caller unchanged; none of
    // the messages below declare extension fields that would need registering.
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
    }

    // Top-level message with string fields 1 to 4, an optional MessageContext at field 5 and
    // repeated MessagePacket at field 6. Its state changes only through the private methods that
    // Builder calls, and the base class reaches the creation, merging and parsing logic through
    // dynamicMethod.
    public static final class Message extends
            GeneratedMessageLite<Message, Message.Builder> implements
            MessageOrBuilder {
        /**
         * Every string starts as the empty string and packets starts as the shared empty list, so
         * writeTo, getSerializedSize and VISIT can call isEmpty and size without null checks.
         * context is left null here, and hasContext relies on that null to report an unset
         * submessage.
         */
        private Message() {
            cid = "";
            uid = "";
            sid = "";
            domain = "";
            packets = emptyProtobufList();
        }

        /**
         * Read-only contract shared by MessageContext and its Builder, so code that only reads the
         * five string fields can accept either a finished message or one still being built.
         */
        public interface MessageContextOrBuilder extends
                MessageLiteOrBuilder {

            /**
             * <code>string ln = 1;</code>
             *
             * @return The ln.
             */
            String getLn();

            /**
             * <code>string ln = 1;</code>
             *
             * @return The bytes for ln.
             */
            ByteString
            getLnBytes();

            /**
             * <code>string lv = 2;</code>
             *
             * @return The lv.
             */
            String getLv();

            /**
             * <code>string lv = 2;</code>
             *
             * @return The bytes for lv.
             */
            ByteString
            getLvBytes();

            /**
             * <code>string ip = 3;</code>
             *
             * @return The ip.
             */
            String getIp();

            /**
             * <code>string ip = 3;</code>
             *
             * @return The bytes for ip.
             */
            ByteString
            getIpBytes();

            /**
             * <code>string ref = 4;</code>
             *
             * @return The ref.
             */
            String getRef();

            /**
             * <code>string ref = 4;</code>
             *
             * @return The bytes for ref.
             */
            ByteString
            getRefBytes();

            /**
             * <code>string ua = 5;</code>
             *
             * @return The ua.
             */
            String getUa();

            /**
             * <code>string ua = 5;</code>
             *
             * @return The bytes for ua.
             */
            ByteString
            getUaBytes();
        }

        /**
         * Submessage of five string fields, numbered 1 to 5, carried as field 5 of Message. An
         * empty string means the field is unset and writeTo leaves it out, so a context whose
         * fields are all empty encodes to zero bytes. The parent still reports such a context as
         * present, because hasContext tests the reference and not the contents.
         */
        public static final class MessageContext extends
                GeneratedMessageLite<MessageContext, MessageContext.Builder> implements
                MessageContextOrBuilder {
            /**
             * Empty strings, never null, are the defaults that the isEmpty tests in writeTo,
             * getSerializedSize and VISIT depend on; a null here would make those tests throw.
             */
            private MessageContext() {
                ln_ = "";
                lv_ = "";
                ip_ = "";
                ref_ = "";
                ua_ = "";
            }

            /**
             * Field number 1; combined with wire type 2 (length-delimited) it gives the tag 1<<3|2
             * = 10 that the stream branch of dynamicMethod matches for ln_.
             */
            public static final int LN_FIELD_NUMBER = 1;
            private String ln_;

            /**
             * <code>string ln = 1;</code>
             *
             * @return The ln.
             */
            public String getLn() {
                // Returns the stored String itself; an unset field reads as "" and never as null.
                return ln_;
            }

            /**
             * <code>string ln = 1;</code>
             *
             * @return The bytes for ln.
             */
            @Override
            public ByteString
            getLnBytes() {
                // Encodes the String to UTF-8 on every call instead of caching bytes, so each call
                // builds a new ByteString; for "ab" it returns two bytes.
                return ByteString.copyFromUtf8(ln_);
            }

            /**
             * <code>string ln = 1;</code>
             *
             * @param value The ln to set.
             */
            private void setLn(String value) {
                // Null is rejected before the assignment, so ln_ can never become null and the
                // isEmpty checks during serialization stay valid.
                if (value == null) {
                    throw new NullPointerException();
                }

                ln_ = value;
            }

            /**
             * <code>string ln = 1;</code>
             */
            private void clearLn() {
                // Copies the default instance's value, which its constructor set to "", so a
                // cleared field is omitted by writeTo and counts zero bytes in getSerializedSize.
                ln_ = getDefaultInstance().getLn();
            }

            /**
             * <code>string ln = 1;</code>
             *
             * @param value The bytes for ln to set.
             */
            private void setLnBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // The bytes are checked before anything is stored, so invalid UTF-8 makes the call
                // throw and leaves the old value of ln_ in place.
                GeneratedMessageLite.checkByteStringIsUtf8(value);
                // Only after the check passes are the bytes decoded into the String that the
                // getters and writeTo use.
                ln_ = value.toStringUtf8();

            }

            /**
             * Field number 2, which gives tag 2<<3|2 = 18 for its length-delimited encoding.
             */
            public static final int LV_FIELD_NUMBER = 2;
            private String lv_;

            /**
             * <code>string lv = 2;</code>
             *
             * @return The lv.
             */
            public String getLv() {
                return lv_;
            }

            /**
             * <code>string lv = 2;</code>
             *
             * @return The bytes for lv.
             */
            @Override
            public ByteString
            getLvBytes() {
                // Like the other byte getters, this builds a fresh UTF-8 copy from the String on
                // each call.
                return ByteString.copyFromUtf8(lv_);
            }

            /**
             * <code>string lv = 2;</code>
             *
             * @param value The lv to set.
             */
            private void setLv(
                    String value) {
                // Null guard that keeps lv_ non-null, as the emptiness tests in writeTo require.
                if (value == null) {
                    throw new NullPointerException();
                }

                lv_ = value;
            }

            /**
             * <code>string lv = 2;</code>
             */
            private void clearLv() {
                // Restores "" taken from the default instance, so field 2 disappears from the
                // encoding.
                lv_ = getDefaultInstance().getLv();
            }

            /**
             * <code>string lv = 2;</code>
             *
             * @param value The bytes for lv to set.
             */
            private void setLvBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Validation comes first so that a failed call changes nothing.
                GeneratedMessageLite.checkByteStringIsUtf8(value);
                lv_ = value.toStringUtf8();

            }

            /**
             * Field number 3, which gives tag 3<<3|2 = 26.
             */
            public static final int IP_FIELD_NUMBER = 3;
            private String ip_;

            /**
             * <code>string ip = 3;</code>
             *
             * @return The ip.
             */
            public String getIp() {
                return ip_;
            }

            /**
             * <code>string ip = 3;</code>
             *
             * @return The bytes for ip.
             */
            @Override
            public ByteString
            getIpBytes() {
                // Encodes ip_ as UTF-8 bytes; an empty field yields an empty ByteString.
                return ByteString.copyFromUtf8(ip_);
            }

            /**
             * <code>string ip = 3;</code>
             *
             * @param value The ip to set.
             */
            private void setIp(
                    String value) {
                // Keeps ip_ non-null, so writeTo can call isEmpty on it without a guard.
                if (value == null) {
                    throw new NullPointerException();
                }

                ip_ = value;
            }

            /**
             * <code>string ip = 3;</code>
             */
            private void clearIp() {
                // After this call the field is "", which writeTo skips.
                ip_ = getDefaultInstance().getIp();
            }

            /**
             * <code>string ip = 3;</code>
             *
             * @param value The bytes for ip to set.
             */
            private void setIpBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Invalid UTF-8 throws here and leaves ip_ unchanged.
                GeneratedMessageLite.checkByteStringIsUtf8(value);
                ip_ = value.toStringUtf8();

            }

            /**
             * Field number 4, which gives tag 4<<3|2 = 34.
             */
            public static final int REF_FIELD_NUMBER = 4;
            private String ref_;

            /**
             * <code>string ref = 4;</code>
             *
             * @return The ref.
             */
            public String getRef() {
                return ref_;
            }

            /**
             * <code>string ref = 4;</code>
             *
             * @return The bytes for ref.
             */
            @Override
            public ByteString
            getRefBytes() {
                return ByteString.copyFromUtf8(ref_);
            }

            /**
             * <code>string ref = 4;</code>
             *
             * @param value The ref to set.
             */
            private void setRef(
                    String value) {
                // Rejects null so ref_ always holds a usable String.
                if (value == null) {
                    throw new NullPointerException();
                }

                ref_ = value;
            }

            /**
             * <code>string ref = 4;</code>
             */
            private void clearRef() {
                // Resets ref_ to the default's "", which the encoder leaves out.
                ref_ = getDefaultInstance().getRef();
            }

            /**
             * <code>string ref = 4;</code>
             *
             * @param value The bytes for ref to set.
             */
            private void setRefBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Checked before decoding so that bad bytes never reach ref_.
                GeneratedMessageLite.checkByteStringIsUtf8(value);
                ref_ = value.toStringUtf8();

            }

            /**
             * Field number 5, which gives tag 5<<3|2 = 42.
             */
            public static final int UA_FIELD_NUMBER = 5;
            private String ua_;

            /**
             * <code>string ua = 5;</code>
             *
             * @return The ua.
             */
            public String getUa() {
                return ua_;
            }

            /**
             * <code>string ua = 5;</code>
             *
             * @return The bytes for ua.
             */
            @Override
            public ByteString
            getUaBytes() {
                return ByteString.copyFromUtf8(ua_);
            }

            /**
             * <code>string ua = 5;</code>
             *
             * @param value The ua to set.
             */
            private void setUa(
                    String value) {
                // Same null rule as the other string setters; ua_ is never null.
                if (value == null) {
                    throw new NullPointerException();
                }

                ua_ = value;
            }

            /**
             * <code>string ua = 5;</code>
             */
            private void clearUa() {
                // ua_ returns to "", and field 5 is no longer written.
                ua_ = getDefaultInstance().getUa();
            }

            /**
             * <code>string ua = 5;</code>
             *
             * @param value The bytes for ua to set.
             */
            private void setUaBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Only valid UTF-8 is accepted; on failure ua_ keeps its previous value.
                GeneratedMessageLite.checkByteStringIsUtf8(value);
                ua_ = value.toStringUtf8();

            }

            /**
             * Writes the set fields in ascending field-number order, each as tag, varint length
             * and UTF-8 bytes, and skips empty strings because empty is the unset value. With only
             * ln_ = "ab" the output is 4 bytes: tag 10, length 2, then the two characters.
             */
            public void writeTo(CodedOutputStream output)
                    throws java.io.IOException {
                // Each emptiness test here must match the one in getSerializedSize; otherwise the
                // counted size and the written bytes would disagree.
                if (!ln_.isEmpty()) {
                    output.writeString(1, getLn());
                }
                if (!lv_.isEmpty()) {
                    output.writeString(2, getLv());
                }
                if (!ip_.isEmpty()) {
                    output.writeString(3, getIp());
                }
                if (!ref_.isEmpty()) {
                    output.writeString(4, getRef());
                }
                if (!ua_.isEmpty()) {
                    output.writeString(5, getUa());
                }
            }

            @Override
            public int getSerializedSize() {
                // memoizedSerializedSize holds -1 until the first computation, after which later
                // calls return the cached total without walking the fields again.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                // Counts exactly the fields writeTo emits, under the same tests. For ln_ = "ab"
                // and ua_ = "x" the total is (1 tag + 1 length + 2) + (1 + 1 + 1) = 7 bytes.
                size = 0;
                if (!ln_.isEmpty()) {
                    size += CodedOutputStream
                            .computeStringSize(1, getLn());
                }
                if (!lv_.isEmpty()) {
                    size += CodedOutputStream
                            .computeStringSize(2, getLv());
                }
                if (!ip_.isEmpty()) {
                    size += CodedOutputStream
                            .computeStringSize(3, getIp());
                }
                if (!ref_.isEmpty()) {
                    size += CodedOutputStream
                            .computeStringSize(4, getRef());
                }
                if (!ua_.isEmpty()) {
                    size += CodedOutputStream
                            .computeStringSize(5, getUa());
                }
                // Caches the total on this instance so repeated size queries, such as those made
                // while writing a parent message, are cheap.
                memoizedSerializedSize = size;
                return size;
            }

            public static MessageContext parseFrom(
                    ByteString data) throws InvalidProtocolBufferException {
                // Every parseFrom overload passes DEFAULT_INSTANCE to GeneratedMessageLite, which
                // uses it as the prototype for a new instance and fills that instance through the
                // MERGE_FROM_STREAM branch below.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }

            public static MessageContext parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // The registry reaches the MERGE_FROM_STREAM branch as arg1 of dynamicMethod.
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static MessageContext parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                // Parses the whole array as one message; malformed input surfaces as
                // InvalidProtocolBufferException.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }

            public static MessageContext parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static MessageContext parseFrom(InputStream input)
                    throws java.io.IOException {
                // Reads until the stream ends, so the stream must hold only this message; to read
                // several messages from one stream, use parseDelimitedFrom.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }

            public static MessageContext parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static MessageContext parseDelimitedFrom(InputStream input)
                    throws java.io.IOException {
                // Reads a varint length first and then exactly that many bytes, so messages can be
                // placed back to back on one stream; if the stream is already at its end, the
                // result is null.
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }

            public static MessageContext parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static MessageContext parseFrom(
                    CodedInputStream input)
                    throws java.io.IOException {
                // Continues from the current position of an open coded stream until tag 0 or an
                // end-group tag stops the read loop.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }

            public static MessageContext parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static Builder newBuilder() {
                // toBuilder on the frozen default gives a builder whose first change works on a
                // copy, so the shared default is never modified.
                return (Builder) DEFAULT_INSTANCE.toBuilder();
            }

            public static Builder newBuilder(MessageContext prototype) {
                // mergeFrom copies the prototype's non-empty fields into the new builder through
                // the VISIT branch with the merge visitor.
                return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            /**
             * Mutable front for MessageContext. Getters read the wrapped instance; setters call
             * copyOnWrite, then the instance's private setter, and return this for chaining.
             */
            public static final class Builder extends
                    GeneratedMessageLite.Builder<
                            MessageContext, Builder> implements
                    MessageContextOrBuilder {
                private Builder() {
                    // Hands DEFAULT_INSTANCE to the base builder as the prototype it copies from;
                    // the default itself is never written.
                    super(DEFAULT_INSTANCE);
                }


                /**
                 * <code>string ln = 1;</code>
                 *
                 * @return The ln.
                 */
                @Override
                public String getLn() {
                    // Reads straight from the wrapped instance, so it reflects every setter
                    // already called on this builder.
                    return instance.getLn();
                }

                /**
                 * <code>string ln = 1;</code>
                 *
                 * @return The bytes for ln.
                 */
                @Override
                public ByteString
                getLnBytes() {
                    // Delegates to the instance, which encodes the current value to UTF-8 again on
                    // each call.
                    return instance.getLnBytes();
                }

                /**
                 * <code>string ln = 1;</code>
                 *
                 * @param value The ln to set.
                 * @return This builder for chaining.
                 */
                public Builder setLn(
                        String value) {
                    // copyOnWrite runs before the private setter, so a message already returned by
                    // build keeps its old value; a null value still throws from the instance
                    // setter, after the copy.
                    copyOnWrite();
                    instance.setLn(value);
                    return this;
                }

                /**
                 * <code>string ln = 1;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearLn() {
                    // Puts back the empty default, so the next build leaves field 1 out of the
                    // encoding.
                    copyOnWrite();
                    instance.clearLn();
                    return this;
                }

                /**
                 * <code>string ln = 1;</code>
                 *
                 * @param value The bytes for ln to set.
                 * @return This builder for chaining.
                 */
                public Builder setLnBytes(
                        ByteString value) {
                    copyOnWrite();
                    // Invalid UTF-8 throws from the instance setter, leaving the value held by
                    // this builder unchanged.
                    instance.setLnBytes(value);
                    return this;
                }

                /**
                 * <code>string lv = 2;</code>
                 *
                 * @return The lv.
                 */
                @Override
                public String getLv() {
                    return instance.getLv();
                }

                /**
                 * <code>string lv = 2;</code>
                 *
                 * @return The bytes for lv.
                 */
                @Override
                public ByteString
                getLvBytes() {
                    return instance.getLvBytes();
                }

                /**
                 * <code>string lv = 2;</code>
                 *
                 * @param value The lv to set.
                 * @return This builder for chaining.
                 */
                public Builder setLv(
                        String value) {
                    // Same copy-then-set order as setLn; the copy step is what keeps built
                    // messages unaffected.
                    copyOnWrite();
                    instance.setLv(value);
                    return this;
                }

                /**
                 * <code>string lv = 2;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearLv() {
                    copyOnWrite();
                    // Clears only field 2; the other four fields keep their values.
                    instance.clearLv();
                    return this;
                }

                /**
                 * <code>string lv = 2;</code>
                 *
                 * @param value The bytes for lv to set.
                 * @return This builder for chaining.
                 */
                public Builder setLvBytes(
                        ByteString value) {
                    copyOnWrite();
                    // The UTF-8 check runs inside the instance setter after the copy step.
                    instance.setLvBytes(value);
                    return this;
                }

                /**
                 * <code>string ip = 3;</code>
                 *
                 * @return The ip.
                 */
                @Override
                public String getIp() {
                    return instance.getIp();
                }

                /**
                 * <code>string ip = 3;</code>
                 *
                 * @return The bytes for ip.
                 */
                @Override
                public ByteString
                getIpBytes() {
                    return instance.getIpBytes();
                }

                /**
                 * <code>string ip = 3;</code>
                 *
                 * @param value The ip to set.
                 * @return This builder for chaining.
                 */
                public Builder setIp(
                        String value) {
                    copyOnWrite();
                    // Accepts any non-null String; no format check is applied to ip.
                    instance.setIp(value);
                    return this;
                }

                /**
                 * <code>string ip = 3;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearIp() {
                    copyOnWrite();
                    // Resets ip to "" on this builder's own instance.
                    instance.clearIp();
                    return this;
                }

                /**
                 * <code>string ip = 3;</code>
                 *
                 * @param value The bytes for ip to set.
                 * @return This builder for chaining.
                 */
                public Builder setIpBytes(
                        ByteString value) {
                    copyOnWrite();
                    // Validates and decodes the bytes in the instance setter.
                    instance.setIpBytes(value);
                    return this;
                }

                /**
                 * <code>string ref = 4;</code>
                 *
                 * @return The ref.
                 */
                @Override
                public String getRef() {
                    return instance.getRef();
                }

                /**
                 * <code>string ref = 4;</code>
                 *
                 * @return The bytes for ref.
                 */
                @Override
                public ByteString
                getRefBytes() {
                    return instance.getRefBytes();
                }

                /**
                 * <code>string ref = 4;</code>
                 *
                 * @param value The ref to set.
                 * @return This builder for chaining.
                 */
                public Builder setRef(
                        String value) {
                    copyOnWrite();
                    // Stores the String as given, after the copy step protects earlier built
                    // messages.
                    instance.setRef(value);
                    return this;
                }

                /**
                 * <code>string ref = 4;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearRef() {
                    copyOnWrite();
                    // Afterwards getRef returns "" and field 4 is no longer written.
                    instance.clearRef();
                    return this;
                }

                /**
                 * <code>string ref = 4;</code>
                 *
                 * @param value The bytes for ref to set.
                 * @return This builder for chaining.
                 */
                public Builder setRefBytes(
                        ByteString value) {
                    copyOnWrite();
                    // Bytes that are not valid UTF-8 make this call throw.
                    instance.setRefBytes(value);
                    return this;
                }

                /**
                 * <code>string ua = 5;</code>
                 *
                 * @return The ua.
                 */
                @Override
                public String getUa() {
                    return instance.getUa();
                }

                /**
                 * <code>string ua = 5;</code>
                 *
                 * @return The bytes for ua.
                 */
                @Override
                public ByteString
                getUaBytes() {
                    return instance.getUaBytes();
                }

                /**
                 * <code>string ua = 5;</code>
                 *
                 * @param value The ua to set.
                 * @return This builder for chaining.
                 */
                public Builder setUa(
                        String value) {
                    copyOnWrite();
                    // Last field setter; like the others it returns this, so calls can be chained.
                    instance.setUa(value);
                    return this;
                }

                /**
                 * <code>string ua = 5;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearUa() {
                    copyOnWrite();
                    // Clearing ua leaves the builder's other fields as they were.
                    instance.clearUa();
                    return this;
                }

                /**
                 * <code>string ua = 5;</code>
                 *
                 * @param value The bytes for ua to set.
                 * @return This builder for chaining.
                 */
                public Builder setUaBytes(
                        ByteString value) {
                    copyOnWrite();
                    // Validation failure leaves ua as it was before the call.
                    instance.setUaBytes(value);
                    return this;
                }
            }

            @Override
            @SuppressWarnings({"unchecked"})
            protected final Object dynamicMethod(
                    MethodToInvoke method,
                    Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE: {
                        // Blank instance with empty strings, used by the base class as the target
                        // for parsing and for builder copies.
                        return new MessageContext();
                    }
                    case IS_INITIALIZED: {
                        // No field is required, so this branch checks nothing and returns the
                        // default instance.
                        return DEFAULT_INSTANCE;
                    }
                    case MAKE_IMMUTABLE: {
                        // There is nothing to freeze: all five fields are Strings, which are
                        // immutable, unlike the map and the list held by the other two classes.
                        return null;
                    }
                    case NEW_BUILDER: {
                        // Fresh builder around DEFAULT_INSTANCE, as used by toBuilder and
                        // newBuilder.
                        return new Builder();
                    }
                    case VISIT: {
                        // The visitor decides how each pair of fields combines; for merging it is
                        // MergeFromVisitor.INSTANCE.
                        Visitor visitor = (Visitor) arg0;
                        MessageContext other = (MessageContext) arg1;
                        // Each call receives whether this value and the other value are non-empty.
                        // Under merging, a non-empty value in other replaces this one, and an
                        // empty one leaves this one alone. Example: this "a" with other "" stays
                        // "a"; this "a" with other "b" becomes "b".
                        ln_ = visitor.visitString(!ln_.isEmpty(), ln_, !other.ln_.isEmpty(), other.ln_);
                        lv_ = visitor.visitString(!lv_.isEmpty(), lv_, !other.lv_.isEmpty(), other.lv_);
                        ip_ = visitor.visitString(!ip_.isEmpty(), ip_, !other.ip_.isEmpty(), other.ip_);
                        ref_ = visitor.visitString(!ref_.isEmpty(), ref_, !other.ref_.isEmpty(), other.ref_);
                        ua_ = visitor.visitString(!ua_.isEmpty(), ua_, !other.ua_.isEmpty(), other.ua_);
                        if (visitor == MergeFromVisitor.INSTANCE) {
                            // no presence bits to merge
                        }
                        // Returns this instance, now holding the visited values.
                        return this;
                    }
                    // Reads tagged fields until the input ends; each tag is the field number
                    // shifted left three bits and ORed with the wire type. A field number that
                    // appears twice overwrites the earlier value, so the last one wins.
                    case MERGE_FROM_STREAM: {
                        CodedInputStream input = (CodedInputStream) arg0;
                        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                        try {
                            boolean done = false;
                            while (!done) {
                                // readTag returns 0 at the end of input, and that value ends the
                                // loop.
                                int tag = input.readTag();
                                switch (tag) {
                                    case 0:
                                        done = true;
                                        break;
                                    // Tag 10 is field 1 with wire type 2.
                                    case 10:
                                        // readStringRequireUtf8 rejects invalid UTF-8 with an
                                        // exception instead of substituting replacement
                                        // characters.
                                        ln_ = input.readStringRequireUtf8();
                                        break;
                                    case 18:
                                        lv_ = input.readStringRequireUtf8();
                                        break;
                                    case 26:
                                        ip_ = input.readStringRequireUtf8();
                                        break;
                                    case 34:
                                        ref_ = input.readStringRequireUtf8();
                                        break;
                                    case 42:
                                        ua_ = input.readStringRequireUtf8();
                                        break;
                                    // Unknown fields, and known numbers with an unexpected wire
                                    // type such as tag 8 (field 1 as a varint), are skipped and
                                    // not stored. skipField returns false on an end-group tag,
                                    // which also ends the loop.
                                    default:
                                        if (!input.skipField(tag)) {
                                            done = true;
                                        }
                                        break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so the parse error is
                            // wrapped; setUnfinishedMessage attaches this instance with whatever
                            // fields were read before the failure.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Plain I/O failures are converted to InvalidProtocolBufferException
                            // with the same message, so only one exception type comes out of this
                            // branch.
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                        // Falls through to the shared return after the switch.
                        break;
                    }
                    case GET_DEFAULT_INSTANCE: {
                        // Breaks to the shared return below, which yields DEFAULT_INSTANCE.
                        break;
                    }
                    case GET_PARSER: {
                        // Double-checked locking: the volatile PARSER is read once without the
                        // lock and again inside it, so concurrent first calls create a single
                        // parser and every thread sees it fully built.
                        if (PARSER == null) {
                            synchronized (MessageContext.class) {
                                if (PARSER == null) {
                                    PARSER =
                                            new DefaultInstanceBasedParser<>(
                                                    DEFAULT_INSTANCE);
                                }
                            }
                        }
                        return PARSER;
                    }
                    default:
                        // Any other method value is rejected rather than answered with a default.
                        throw new UnsupportedOperationException();
                }
                // Reached only through the break statements in MERGE_FROM_STREAM and
                // GET_DEFAULT_INSTANCE.
                return DEFAULT_INSTANCE;
            }


            /**
             * Shared empty, frozen instance. It is the prototype for builders and parsers, and the
             * clear methods copy their values from it.
             */
            private static final MessageContext DEFAULT_INSTANCE;

            static {
                // Created and frozen during class initialization, before any builder or parser can
                // reach it; makeImmutable goes through the MAKE_IMMUTABLE branch.
                DEFAULT_INSTANCE = new MessageContext();
                DEFAULT_INSTANCE.makeImmutable();
            }

            public static MessageContext getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Set lazily by GET_PARSER. It is volatile so that the unlocked first read in that
             * branch sees a completely constructed parser.
             */
            private static volatile com.google.protobuf.Parser<MessageContext> PARSER;

            public static com.google.protobuf.Parser<MessageContext> parser() {
                // getParserForType reaches the GET_PARSER branch, which creates the parser on
                // first use.
                return DEFAULT_INSTANCE.getParserForType();
            }
        }

        /**
         * Read-only contract for MessagePacket and its Builder. The map lookups it declares never
         * hand out a map that callers could modify.
         */
        public interface MessagePacketOrBuilder extends
                MessageLiteOrBuilder {

            /**
             * <code>string vid = 1;</code>
             *
             * @return The vid.
             */
            String getVid();

            /**
             * <code>string vid = 1;</code>
             *
             * @return The bytes for vid.
             */
            ByteString
            getVidBytes();

            /**
             * <code>int64 ts = 2;</code>
             *
             * @return The ts.
             */
            long getTs();

            /**
             * <code>int32 status = 3;</code>
             *
             * @return The status.
             */
            int getStatus();

            /**
             * <code>int32 size = 4;</code>
             *
             * @return The size.
             */
            int getSize();

            /**
             * <code>bytes data = 5;</code>
             *
             * @return The data.
             */
            ByteString getData();

            /**
             * <code>map&lt;string, bytes&gt; payload = 6;</code>
             */
            int getPayloadCount();

            /**
             * <code>map&lt;string, bytes&gt; payload = 6;</code>
             */
            boolean containsPayload(
                    String key);

            /**
             * Use {@link #getPayloadMap()} instead.
             */
            @Deprecated
            Map<String, ByteString>
            getPayload();

            /**
             * <code>map&lt;string, bytes&gt; payload = 6;</code>
             */
            Map<String, ByteString>
            getPayloadMap();

            /**
             * <code>map&lt;string, bytes&gt; payload = 6;</code>
             */

            ByteString getPayloadOrDefault(
                    String key,
                    /* nullable */
                    ByteString defaultValue);

            /**
             * <code>map&lt;string, bytes&gt; payload = 6;</code>
             */

            ByteString getPayloadOrThrow(
                    String key);
        }

        /**
         * Element of the repeated packet field of Message: string vid, int64 ts, int32 status and
         * size, bytes data, and a string-to-bytes map named payload. Zero and empty mean unset for
         * the scalar fields, and such fields are omitted on the wire. The map is a MapFieldLite
         * that is copied on first change, so the frozen default and built messages never share a
         * map that can be modified.
         */
        public static final class MessagePacket extends
                GeneratedMessageLite<MessagePacket, MessagePacket.Builder> implements
                MessagePacketOrBuilder {
            /**
             * ts, status and size keep Java's zero defaults; only the reference fields need
             * explicit empty values, and payload gets its value from its own field initializer.
             */
            private MessagePacket() {
                vid = "";
                data = ByteString.EMPTY;
            }

            private int bitField0;

            /**
             * Field 1, length-delimited, which gives tag 10 in the stream branch.
             */
            public static final int VID_FIELD_NUMBER = 1;
            private String vid;

            /**
             * <code>string vid = 1;</code>
             *
             * @return The vid.
             */
            public String getVid() {
                return vid;
            }

            /**
             * <code>string vid = 1;</code>
             *
             * @return The bytes for vid.
             */
            public ByteString
            getVidBytes() {
                // Re-encodes vid as UTF-8 on each call; an empty vid gives an empty ByteString.
                return ByteString.copyFromUtf8(vid);
            }

            /**
             * <code>string vid = 1;</code>
             *
             * @param value The vid to set.
             */
            private void setVid(
                    String value) {
                // Keeps vid non-null for the isEmpty checks in writeTo and getSerializedSize.
                if (value == null) {
                    throw new NullPointerException();
                }

                vid = value;
            }

            /**
             * <code>string vid = 1;</code>
             */
            private void clearVid() {
                // Resets vid to the default's "", so field 1 is not written.
                vid = getDefaultInstance().getVid();
            }

            /**
             * <code>string vid = 1;</code>
             *
             * @param value The bytes for vid to set.
             */
            private void setVidBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Invalid UTF-8 throws before vid is changed.
                GeneratedMessageLite.checkByteStringIsUtf8(value);
                vid = value.toStringUtf8();

            }

            /**
             * Field 2, varint encoded, which gives tag 2<<3|0 = 16.
             */
            public static final int TS_FIELD_NUMBER = 2;
            private long ts;

            /**
             * <code>int64 ts = 2;</code>
             *
             * @return The ts.
             */
            @Override
            public long getTs() {
                return ts;
            }

            /**
             * <code>int64 ts = 2;</code>
             *
             * @param value The ts to set.
             */
            private void setTs(long value) {

                // Any long is accepted, including negative values; 0 cannot be told apart from
                // unset and is not written.
                ts = value;
            }

            /**
             * <code>int64 ts = 2;</code>
             */
            private void clearTs() {

                // Zero is the unset value, so a cleared ts drops out of the encoding.
                ts = 0L;
            }

            /**
             * Field 3, varint encoded, which gives tag 24.
             */
            public static final int STATUS_FIELD_NUMBER = 3;
            private int status;

            /**
             * <code>int32 status = 3;</code>
             *
             * @return The status.
             */
            @Override
            public int getStatus() {
                return status;
            }

            /**
             * <code>int32 status = 3;</code>
             *
             * @param value The status to set.
             */
            private void setStatus(int value) {

                // Stored as given; a negative value costs 10 bytes on the wire, because int32 is
                // sign-extended to 64 bits before varint encoding.
                status = value;
            }

            /**
             * <code>int32 status = 3;</code>
             */
            private void clearStatus() {

                // Setting status back to 0 removes field 3 from the output.
                status = 0;
            }

            /**
             * Field 4, varint encoded, which gives tag 32. The value is stored as given; no code
             * here derives it from data or payload.
             */
            public static final int SIZE_FIELD_NUMBER = 4;
            private int size;

            /**
             * <code>int32 size = 4;</code>
             *
             * @return The size.
             */
            public int getSize() {
                return size;
            }

            /**
             * <code>int32 size = 4;</code>
             *
             * @param value The size to set.
             */
            private void setSize(int value) {

                // No range check is made; the value is written exactly as stored.
                size = value;
            }

            /**
             * <code>int32 size = 4;</code>
             */
            private void clearSize() {

                size = 0;
            }

            /**
             * Field 5, length-delimited, which gives tag 42.
             */
            public static final int DATA_FIELD_NUMBER = 5;
            private ByteString data;

            /**
             * <code>bytes data = 5;</code>
             *
             * @return The data.
             */
            @Override
            public ByteString getData() {
                // Returns the held ByteString; since ByteString is immutable, callers cannot
                // change the stored bytes through it.
                return data;
            }

            /**
             * <code>bytes data = 5;</code>
             *
             * @param value The data to set.
             */
            private void setData(ByteString value) {
                // Null is rejected so that data.isEmpty in writeTo cannot throw.
                if (value == null) {
                    throw new NullPointerException();
                }

                // Stores the reference; because ByteString is immutable, later actions by the
                // caller cannot alter the stored bytes.
                data = value;
            }

            /**
             * <code>bytes data = 5;</code>
             */
            private void clearData() {

                // Takes ByteString.EMPTY from the default instance, so field 5 is skipped
                // afterwards.
                data = getDefaultInstance().getData();
            }

            /**
             * Map field 6. Each entry goes on the wire as a separate length-delimited record with
             * tag 6<<3|2 = 50, holding the key as inner field 1 and the value as inner field 2.
             */
            public static final int PAYLOAD_FIELD_NUMBER = 6;

            /**
             * The holder class is initialized on its first use. Its entry records key type STRING
             * with default "" and value type BYTES with default EMPTY, and it is used both to
             * write entries and to parse them.
             */
            private static final class PayloadDefaultEntryHolder {
                static final MapEntryLite<
                        String, ByteString> defaultEntry =
                        MapEntryLite
                                .<String, ByteString>newDefaultInstance(
                                        WireFormat.FieldType.STRING,
                                        "",
                                        WireFormat.FieldType.BYTES,
                                        ByteString.EMPTY);
            }

            /**
             * Starts as the shared empty MapFieldLite, which cannot be modified; mutablePayload
             * swaps in a private copy before the first write.
             */
            private com.google.protobuf.MapFieldLite<
                    String, ByteString> payload =
                    com.google.protobuf.MapFieldLite.emptyMapField();

            private com.google.protobuf.MapFieldLite<String, ByteString>
            internalGetPayload() {
                // Returns the live map without copying it, for reads inside this class.
                return payload;
            }

            private com.google.protobuf.MapFieldLite<String, ByteString>
            mutablePayload() {
                // A frozen map, either the shared empty one or one frozen by MAKE_IMMUTABLE, is
                // replaced by a mutable copy, so writes never reach a map that another instance
                // holds.
                if (!payload.isMutable()) {
                    payload = payload.mutableCopy();
                }
                return payload;
            }

            private Map<String, ByteString> mutablePayloadMap() {
                // Gives the Builder's put, remove and clear calls a plain Map backed by the
                // mutable copy.
                return mutablePayload();
            }

            @Override
            public int getPayloadCount() {
                // Number of distinct keys; a key that is put twice counts once.
                return internalGetPayload().size();
            }

            @Override
            public boolean containsPayload(
                    String key) {
                // Null keys are rejected up front with NullPointerException rather than being
                // looked up.
                if (key == null) {
                    throw new NullPointerException();
                }
                return internalGetPayload().containsKey(key);
            }

            /**
             * Use {@link #getPayloadMap()} instead.
             */
            @Override
            @Deprecated
            public Map<String, ByteString> getPayload() {
                // Kept for source compatibility; it returns the same unmodifiable view as
                // getPayloadMap.
                return getPayloadMap();
            }

            @Override
            public Map<String, ByteString> getPayloadMap() {
                // The unmodifiable wrapper stops callers from editing the map directly; reads
                // through it still see the live map of this instance.
                return java.util.Collections.unmodifiableMap(
                        internalGetPayload());
            }

            @Override
            public ByteString getPayloadOrDefault(
                    String key,
                    ByteString defaultValue) {
                if (key == null) {
                    throw new NullPointerException();
                }
                Map<String, ByteString> map =
                        internalGetPayload();
                // Returns defaultValue, which may be null, only when the key is absent. A present
                // key with an empty value returns that empty value: with {"k": EMPTY}, a lookup of
                // "k" with default x returns EMPTY and not x.
                return map.containsKey(key) ? map.get(key) : defaultValue;
            }

            @Override
            public ByteString getPayloadOrThrow(
                    String key) {
                if (key == null) {
                    throw new NullPointerException();
                }
                Map<String, ByteString> map =
                        internalGetPayload();
                // A missing key throws IllegalArgumentException instead of returning null.
                if (!map.containsKey(key)) {
                    throw new IllegalArgumentException();
                }
                return map.get(key);
            }

            /**
             * Writes the set scalar fields in field-number order, then one record for each map
             * entry. The map entries come out in the map's iteration order, so the output bytes
             * depend on that order.
             */
            public void writeTo(CodedOutputStream output)
                    throws java.io.IOException {
                if (!vid.isEmpty()) {
                    output.writeString(1, getVid());
                }
                if (ts != 0L) {
                    output.writeInt64(2, ts);
                }
                // Zero is skipped; a negative status is written as a 10-byte varint.
                if (status != 0) {
                    output.writeInt32(3, status);
                }
                if (size != 0) {
                    output.writeInt32(4, size);
                }
                // Written as length-prefixed raw bytes with no UTF-8 check, unlike the string
                // field vid.
                if (!data.isEmpty()) {
                    output.writeBytes(5, data);
                }
                // The map has no emptiness guard: an empty map simply produces no records.
                for (java.util.Map.Entry<String, ByteString> entry
                        : internalGetPayload().entrySet()) {
                    // serializeTo writes tag 50, the entry length, and then the key and the value
                    // as an inner message.
                    PayloadDefaultEntryHolder.defaultEntry.serializeTo(
                            output, 6, entry.getKey(), entry.getValue());
                }
            }

            @Override
            public int getSerializedSize() {
                // The local variable size shadows the field size, which is why the field is read
                // as this.size below; a cached value other than -1 is returned at once.
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (!vid.isEmpty()) {
                    size += CodedOutputStream
                            .computeStringSize(1, getVid());
                }
                // Mirrors the condition in writeTo, so a zero ts counts no bytes.
                if (ts != 0L) {
                    size += CodedOutputStream
                            .computeInt64Size(2, ts);
                }
                if (status != 0) {
                    size += CodedOutputStream
                            .computeInt32Size(3, status);
                }
                // Here this.size is the field, while plain size is the running total.
                if (this.size != 0) {
                    size += CodedOutputStream
                            .computeInt32Size(4, this.size);
                }
                if (!data.isEmpty()) {
                    size += CodedOutputStream
                            .computeBytesSize(5, data);
                }
                // Each entry counts its full record. For key "k" and a 1-byte value, the inner
                // entry is (1+1+1) + (1+1+1) = 6 bytes, and with the outer tag and length byte the
                // record is 8 bytes.
                for (java.util.Map.Entry<String, ByteString> entry
                        : internalGetPayload().entrySet()) {
                    size += PayloadDefaultEntryHolder.defaultEntry
                            .computeMessageSize(
                                    6, entry.getKey(), entry.getValue());
                }
                // Memoized like the other sizes; Message's size computation for each packet record
                // reuses this value.
                memoizedSerializedSize = size;
                return size;
            }

            public static MessagePacket parseFrom(
                    ByteString data) throws InvalidProtocolBufferException {
                // Parses field by field through MERGE_FROM_STREAM; for a scalar tag that repeats,
                // the last value is kept, and every map record is added.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }

            public static MessagePacket parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // The registry is passed on to the map-entry parser in the stream branch.
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static MessagePacket parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                // The whole array must hold exactly one MessagePacket encoding.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }

            public static MessagePacket parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }

            public static MessagePacket parseFrom(InputStream input)
                    throws java.io.IOException {
                // Consumes the stream to its end as a single message.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }

            public static MessagePacket parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static MessagePacket parseDelimitedFrom(InputStream input)
                    throws java.io.IOException {
                // Reads a varint length prefix and then that many bytes, so packets can follow one
                // another on a single stream.
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }

            public static MessagePacket parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static MessagePacket parseFrom(
                    CodedInputStream input)
                    throws java.io.IOException {
                // Reads from the coded stream's current position until the loop in
                // MERGE_FROM_STREAM stops.
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }

            public static MessagePacket parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static Builder newBuilder() {
                // Starts from the frozen default; the first change made through the builder works
                // on a copy.
                return (Builder) DEFAULT_INSTANCE.toBuilder();
            }

            public static Builder newBuilder(MessagePacket prototype) {
                // Copies the prototype's non-default scalars and all of its map entries into the
                // new builder.
                return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            /**
             * Mutable front for MessagePacket. Field setters copy on write and delegate; the map
             * methods change the instance's map only after it has been made mutable.
             */
            public static final class Builder extends
                    GeneratedMessageLite.Builder<
                            MessagePacket, Builder> implements
                    MessagePacketOrBuilder {
                private Builder() {
                    // The default instance is only the starting prototype; changes land on the
                    // builder's copy.
                    super(DEFAULT_INSTANCE);
                }


                /**
                 * <code>string vid = 1;</code>
                 *
                 * @return The vid.
                 */
                @Override
                public String getVid() {
                    // Reads the current vid from this builder's instance.
                    return instance.getVid();
                }

                /**
                 * <code>string vid = 1;</code>
                 *
                 * @return The bytes for vid.
                 */
                @Override
                public ByteString
                getVidBytes() {
                    return instance.getVidBytes();
                }

                /**
                 * <code>string vid = 1;</code>
                 *
                 * @param value The vid to set.
                 * @return This builder for chaining.
                 */
                public Builder setVid(
                        String value) {
                    // The copy step comes before the set, so earlier built packets keep their vid.
                    copyOnWrite();
                    instance.setVid(value);
                    return this;
                }

                /**
                 * <code>string vid = 1;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearVid() {
                    // Clears vid on the builder's own instance only.
                    copyOnWrite();
                    instance.clearVid();
                    return this;
                }

                /**
                 * <code>string vid = 1;</code>
                 *
                 * @param value The bytes for vid to set.
                 * @return This builder for chaining.
                 */
                public Builder setVidBytes(
                        ByteString value) {
                    // Validates the UTF-8 inside the instance setter.
                    copyOnWrite();
                    instance.setVidBytes(value);
                    return this;
                }

                /**
                 * <code>int64 ts = 2;</code>
                 *
                 * @return The ts.
                 */
                @Override
                public long getTs() {
                    // Returns 0 when ts has not been set.
                    return instance.getTs();
                }

                /**
                 * <code>int64 ts = 2;</code>
                 *
                 * @param value The ts to set.
                 * @return This builder for chaining.
                 */
                public Builder setTs(long value) {
                    // No range check; the long is passed straight to the instance.
                    copyOnWrite();
                    instance.setTs(value);
                    return this;
                }

                /**
                 * <code>int64 ts = 2;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearTs() {
                    // Resets ts to 0, which writeTo treats as absent.
                    copyOnWrite();
                    instance.clearTs();
                    return this;
                }

                /**
                 * <code>int32 status = 3;</code>
                 *
                 * @return The status.
                 */
                @Override
                public int getStatus() {
                    return instance.getStatus();
                }

                /**
                 * <code>int32 status = 3;</code>
                 *
                 * @param value The status to set.
                 * @return This builder for chaining.
                 */
                public Builder setStatus(int value) {
                    copyOnWrite();
                    // Passes the int through unchanged; negative values are allowed.
                    instance.setStatus(value);
                    return this;
                }

                /**
                 * <code>int32 status = 3;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearStatus() {
                    copyOnWrite();
                    // Resets status to zero.
                    instance.clearStatus();
                    return this;
                }

                /**
                 * <code>int32 size = 4;</code>
                 *
                 * @return The size.
                 */
                @Override
                public int getSize() {
                    return instance.getSize();
                }

                /**
                 * <code>int32 size = 4;</code>
                 *
                 * @param value The size to set.
                 * @return This builder for chaining.
                 */
                public Builder setSize(int value) {
                    copyOnWrite();
                    // Stored as given and not checked against the length of data.
                    instance.setSize(value);
                    return this;
                }

                /**
                 * <code>int32 size = 4;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearSize() {
                    copyOnWrite();
                    // Resets size to zero, so field 4 is skipped.
                    instance.clearSize();
                    return this;
                }

                /**
                 * <code>bytes data = 5;</code>
                 *
                 * @return The data.
                 */
                @Override
                public ByteString getData() {
                    // Returns the builder instance's current bytes.
                    return instance.getData();
                }

                /**
                 * <code>bytes data = 5;</code>
                 *
                 * @param value The data to set.
                 * @return This builder for chaining.
                 */
                public Builder setData(ByteString value) {
                    // A null value throws NullPointerException from the instance setter after the
                    // copy step.
                    copyOnWrite();
                    instance.setData(value);
                    return this;
                }

                /**
                 * <code>bytes data = 5;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearData() {
                    // Restores ByteString.EMPTY.
                    copyOnWrite();
                    instance.clearData();
                    return this;
                }


                @Override
                public int getPayloadCount() {
                    // Counts through the instance's unmodifiable view; reading does not copy the
                    // map.
                    return instance.getPayloadMap().size();
                }

                @Override
                public boolean containsPayload(
                        String key) {
                    // Null is checked here as well, before the lookup on the view.
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    return instance.getPayloadMap().containsKey(key);
                }

                public Builder clearPayload() {
                    // Clearing needs a mutable map, so even an empty shared map is first copied by
                    // mutablePayload.
                    copyOnWrite();
                    instance.mutablePayloadMap().clear();
                    return this;
                }

                public Builder removePayload(
                        String key) {
                    // The null check runs before copyOnWrite, so a rejected call leaves the
                    // builder untouched.
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    copyOnWrite();
                    // Removing an absent key leaves the map as it was, although the copy steps
                    // still run.
                    instance.mutablePayloadMap().remove(key);
                    return this;
                }

                /**
                 * Use {@link #getPayloadMap()} instead.
                 */
                @Override
                @Deprecated
                public Map<String, ByteString> getPayload() {
                    // Deprecated alias that returns the same view as getPayloadMap.
                    return getPayloadMap();
                }

                @Override
                public Map<String, ByteString> getPayloadMap() {
                    // Wraps a map that the instance has already made unmodifiable, so nothing can
                    // change the map through the result.
                    return java.util.Collections.unmodifiableMap(
                            instance.getPayloadMap());
                }

                @Override
                public ByteString getPayloadOrDefault(
                        String key,
                        ByteString defaultValue) {
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    Map<String, ByteString> map = instance.getPayloadMap();
                    // Returns defaultValue only for an absent key; the builder's current entries
                    // are consulted.
                    return map.containsKey(key) ? map.get(key) : defaultValue;
                }

                @Override
                public ByteString getPayloadOrThrow(
                        String key) {
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    Map<String, ByteString> map = instance.getPayloadMap();
                    // A missing key throws IllegalArgumentException, as it does in the message
                    // class.
                    if (!map.containsKey(key)) {
                        throw new IllegalArgumentException();
                    }
                    return map.get(key);
                }

                public Builder putPayload(
                        String key,
                        ByteString value) {
                    // Key and value are both checked for null before copyOnWrite, so a rejected
                    // call changes nothing. An existing key is overwritten: putting ("a", x) and
                    // then ("a", y) leaves one entry holding y.
                    if (key == null) {
                        throw new NullPointerException();
                    }
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    copyOnWrite();
                    instance.mutablePayloadMap().put(key, value);
                    return this;
                }

                public Builder putAllPayload(
                        Map<String, ByteString> values) {
                    // Copies every entry of values into the map and replaces the values of keys
                    // already present; the copy steps run even when values is empty.
                    copyOnWrite();
                    instance.mutablePayloadMap().putAll(values);
                    return this;
                }
            }

            @Override
            @SuppressWarnings({"unchecked"})
            protected final Object dynamicMethod(
                    MethodToInvoke method,
                    Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE: {
                        // Blank packet with zero scalars, "" vid, EMPTY data and the shared empty
                        // map.
                        return new MessagePacket();
                    }
                    case IS_INITIALIZED: {
                        // No field is required, so nothing is checked here.
                        return DEFAULT_INSTANCE;
                    }
                    case MAKE_IMMUTABLE: {
                        // Freezes the map, so any later write must go through the copy in
                        // mutablePayload; the scalar fields are already immutable values.
                        payload.makeImmutable();
                        return null;
                    }
                    case NEW_BUILDER: {
                        // Fresh builder around DEFAULT_INSTANCE.
                        return new Builder();
                    }
                    case VISIT: {
                        Visitor visitor = (Visitor) arg0;
                        MessagePacket other = (MessagePacket) arg1;
                        // For the scalar fields, presence means non-empty or non-zero, so merging
                        // in a 0 or "" never overwrites a set value. Example: this.ts = 5 with
                        // other.ts = 0 stays 5, and with other.ts = 7 it becomes 7.
                        vid = visitor.visitString(!vid.isEmpty(), vid, !other.vid.isEmpty(), other.vid);
                        ts = visitor.visitLong(ts != 0L, ts, other.ts != 0L, other.ts);
                        status = visitor.visitInt(status != 0, status, other.status != 0, other.status);
                        size = visitor.visitInt(size != 0, size, other.size != 0, other.size);
                        data = visitor.visitByteString(data != ByteString.EMPTY, data,
                                other.data != ByteString.EMPTY, other.data);
                        // Under merging, the entries of other are added to this map, and for a
                        // duplicate key the value from other wins.
                        payload = visitor.visitMap(payload, other.internalGetPayload());
                        if (visitor == MergeFromVisitor.INSTANCE) {
                            bitField0 |= other.bitField0;
                        }
                        // Returns this instance, now holding the combined values.
                        return this;
                    }
                    // Reads tagged fields until the input ends; the scalar fields keep the last
                    // value read, and each map record adds or replaces one entry.
                    case MERGE_FROM_STREAM: {
                        CodedInputStream input = (CodedInputStream) arg0;
                        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                        try {
                            boolean done = false;
                            while (!done) {
                                // readTag returns 0 at the end of input.
                                int tag = input.readTag();
                                switch (tag) {
                                    case 0:
                                        done = true;
                                        break;
                                    case 10:
                                        vid = input.readStringRequireUtf8();
                                        break;
                                    // Tag 16 is field 2 with wire type 0.
                                    case 16:
                                        // readInt64 reads the varint into all 64 bits.
                                        ts = input.readInt64();
                                        break;
                                    case 24:
                                        // readInt32 keeps the low 32 bits of the varint, so a
                                        // negative value written as 10 bytes reads back unchanged.
                                        status = input.readInt32();
                                        break;
                                    case 32:
                                        // Tag 32 is field 4 as a varint.
                                        size = input.readInt32();
                                        break;
                                    case 42:
                                        // readBytes keeps the raw bytes with no UTF-8 check.
                                        data = input.readBytes();
                                        break;
                                    case 50:
                                        // Each tag-50 record is one entry. The map is made mutable
                                        // before the first record, and a key that appears again
                                        // replaces its earlier value.
                                        if (!payload.isMutable()) {
                                            payload = payload.mutableCopy();
                                        }
                                        // parseInto reads the length-prefixed entry and puts its
                                        // key and value into payload.
                                        PayloadDefaultEntryHolder.defaultEntry.parseInto(payload, input, extensionRegistry);
                                        break;
                                    default:
                                        // Unknown or mismatched tags are skipped; an end-group tag
                                        // makes skipField return false and ends the loop.
                                        if (!input.skipField(tag)) {
                                            done = true;
                                        }
                                        break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Wrapped because dynamicMethod declares no checked exceptions; the
                            // partially filled instance travels with the error.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // I/O errors become InvalidProtocolBufferException, so callers handle
                            // a single type.
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                        }
                        break;
                    }
                    case GET_DEFAULT_INSTANCE: {
                        // Falls to the shared return of DEFAULT_INSTANCE.
                        break;
                    }
                    case GET_PARSER: {
                        // Double-checked locking on the class object: a parser is created once,
                        // and the volatile field publishes it to other threads.
                        if (PARSER == null) {
                            synchronized (MessagePacket.class) {
                                if (PARSER == null) {
                                    PARSER =
                                            new DefaultInstanceBasedParser<>(
                                                    DEFAULT_INSTANCE);
                                }
                            }
                        }
                        return PARSER;
                    }
                    default:
                        // Unknown method values are rejected.
                        throw new UnsupportedOperationException();
                }
                // Reached only through the break statements in MERGE_FROM_STREAM and
                // GET_DEFAULT_INSTANCE.
                return DEFAULT_INSTANCE;
            }


            /**
             * Frozen empty packet; clear methods read their defaults from it, and builders and
             * parsers start from it.
             */
            private static final MessagePacket DEFAULT_INSTANCE;

            static {
                MessagePacket defaultInstance = new MessagePacket();

                DEFAULT_INSTANCE = defaultInstance;
                // makeImmutable freezes the default's empty map, so every builder and clear path
                // works on copies of it.
                defaultInstance.makeImmutable();
            }

            public static MessagePacket getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            /**
             * Set once, lazily, by the GET_PARSER branch.
             */
            private static volatile com.google.protobuf.Parser<MessagePacket> PARSER;

            public static com.google.protobuf.Parser<MessagePacket> parser() {
                // Reaches GET_PARSER through getParserForType.
                return DEFAULT_INSTANCE.getParserForType();
            }
        }

        private int bitField0;

        /**
         * Field 1, length-delimited, which gives tag 10.
         */
        public static final int CID_FIELD_NUMBER = 1;
        private String cid;

        /**
         * <code>string cid = 1;</code>
         *
         * @return The cid.
         */
        public String getCid() {
            // Returns "" when cid is unset, never null.
            return cid;
        }

        /**
         * <code>string cid = 1;</code>
         *
         * @return The bytes for cid.
         */
        @Override
        public ByteString
        getCidBytes() {
            // Encodes cid to UTF-8 on each call.
            return ByteString
                    .copyFromUtf8(cid);
        }

        /**
         * <code>string cid = 1;</code>
         *
         * @param value The cid to set.
         */
        private void setCid(
                String value) {
            // Keeps cid non-null for the isEmpty checks during encoding.
            if (value == null) {
                throw new NullPointerException();
            }

            cid = value;
        }

        /**
         * <code>string cid = 1;</code>
         */
        private void clearCid() {
            // Restores "" from the default instance, so field 1 is dropped.
            cid = getDefaultInstance().getCid();
        }

        /**
         * <code>string cid = 1;</code>
         *
         * @param value The bytes for cid to set.
         */
        private void setCidBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 throws before cid is touched.
            GeneratedMessageLite
                    .checkByteStringIsUtf8(value);
            cid = value.toStringUtf8();
        }

        /**
         * Field 2, which gives tag 18.
         */
        public static final int UID_FIELD_NUMBER = 2;
        private String uid;

        /**
         * <code>string uid = 2;</code>
         *
         * @return The uid.
         */
        public String getUid() {
            return uid;
        }

        /**
         * <code>string uid = 2;</code>
         *
         * @return The bytes for uid.
         */
        @Override
        public ByteString
        getUidBytes() {
            return ByteString
                    .copyFromUtf8(uid);
        }

        /**
         * <code>string uid = 2;</code>
         *
         * @param value The uid to set.
         */
        private void setUid(
                String value) {
            // Null guard that keeps uid usable by writeTo.
            if (value == null) {
                throw new NullPointerException();
            }

            uid = value;
        }

        /**
         * <code>string uid = 2;</code>
         */
        private void clearUid() {
            // Resets uid to the empty default.
            uid = getDefaultInstance().getUid();
        }

        /**
         * <code>string uid = 2;</code>
         *
         * @param value The bytes for uid to set.
         */
        private void setUidBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Checked before decoding, so a failed call leaves uid unchanged.
            GeneratedMessageLite
                    .checkByteStringIsUtf8(value);
            uid = value.toStringUtf8();
        }

        /**
         * Field 3, which gives tag 26.
         */
        public static final int SID_FIELD_NUMBER = 3;
        private String sid;

        /**
         * <code>string sid = 3;</code>
         *
         * @return The sid.
         */
        public String getSid() {
            return sid;
        }

        /**
         * <code>string sid = 3;</code>
         *
         * @return The bytes for sid.
         */
        @Override
        public ByteString
        getSidBytes() {
            return ByteString
                    .copyFromUtf8(sid);
        }

        /**
         * <code>string sid = 3;</code>
         *
         * @param value The sid to set.
         */
        private void setSid(
                String value) {
            // Rejects null so that sid is always a String.
            if (value == null) {
                throw new NullPointerException();
            }

            sid = value;
        }

        /**
         * <code>string sid = 3;</code>
         */
        private void clearSid() {
            // After clearing, sid is "" and is not written.
            sid = getDefaultInstance().getSid();
        }

        /**
         * <code>string sid = 3;</code>
         *
         * @param value The bytes for sid to set.
         */
        private void setSidBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Only valid UTF-8 bytes are decoded into sid.
            GeneratedMessageLite
                    .checkByteStringIsUtf8(value);
            sid = value.toStringUtf8();
        }

        /**
         * Field 4, which gives tag 34.
         */
        public static final int DOMAIN_FIELD_NUMBER = 4;
        private String domain;

        /**
         * <code>string domain = 4;</code>
         *
         * @return The domain.
         */
        public String getDomain() {
            return domain;
        }

        /**
         * <code>string domain = 4;</code>
         *
         * @return The bytes for domain.
         */
        @Override
        public ByteString
        getDomainBytes() {
            return ByteString
                    .copyFromUtf8(domain);
        }

        /**
         * <code>string domain = 4;</code>
         *
         * @param value The domain to set.
         */
        private void setDomain(
                String value) {
            // Keeps domain non-null.
            if (value == null) {
                throw new NullPointerException();
            }

            domain = value;
        }

        /**
         * <code>string domain = 4;</code>
         */
        private void clearDomain() {
            // Resets domain to "", so field 4 is omitted.
            domain = getDefaultInstance().getDomain();
        }

        /**
         * <code>string domain = 4;</code>
         *
         * @param value The bytes for domain to set.
         */
        private void setDomainBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 throws and domain keeps its value.
            GeneratedMessageLite
                    .checkByteStringIsUtf8(value);
            domain = value.toStringUtf8();
        }

        /**
         * Field 5, a length-delimited submessage with tag 42. Unlike the string fields, its
         * presence is tracked by null versus non-null rather than by content.
         */
        public static final int CONTEXT_FIELD_NUMBER = 5;
        /**
         * null means unset; writeTo and getSerializedSize both test this reference.
         */
        private MessageContext context;

        /**
         * <code>MessageContext context = 5;</code>
         *
         * @return Whether the context field is set.
         */
        @Override
        public boolean hasContext() {
            // True for any non-null context, including an empty one that was set explicitly;
            // clearContext makes it false again.
            return context != null;
        }

        /**
         * <code>MessageContext context = 5;</code>
         *
         * @return The context.
         */
        @Override
        public MessageContext getContext() {
            // Never returns null: an unset field reads as the shared empty default, so
            // getContext().getLn() yields "" instead of throwing NullPointerException.
            return context == null ? MessageContext.getDefaultInstance() : context;
        }

        /**
         * <code>MessageContext context = 5;</code>
         *
         * @param value The context to set.
         */
        private void setContext(MessageContext value) {
            // Null is rejected; clearContext is the way to unset the field.
            if (value == null) {
                throw new NullPointerException();
            }
            this.context = value;
        }

        /**
         * <code>MessageContext context = 5;</code>
         */
        private void setContextFromBuilder(
                MessageContext.Builder builderForValue) {
            // build() takes a snapshot, so later changes made through builderForValue do not reach
            // the stored context.
            MessageContext
                    tmp = builderForValue.build();
            this.context = tmp;
        }

        /**
         * <code>MessageContext context = 5;</code>
         */
        private void mergeContext(MessageContext value) {
            // Merges field by field only when a real context is already stored; when the field is
            // unset or holds the shared default, value is stored as it is. Example: an existing ln
            // "a" merged with a value that has only lv "b" gives ln "a" and lv "b".
            if (this.context != null &&
                    this.context != MessageContext.getDefaultInstance()) {
                // buildPartial skips the initialization check, which has nothing to check for this
                // type anyway.
                this.context =
                        MessageContext.newBuilder(this.context).mergeFrom(value).buildPartial();
            } else {
                this.context = value;
            }
        }

        /**
         * <code>MessageContext context = 5;</code>
         */
        private void clearContext() {
            // Back to null, so hasContext is false and field 5 is not written.
            this.context = null;
        }

        /**
         * Repeated submessage field 6 with tag 50; each element is written as its own tag, length
         * and bytes record, in list order.
         */
        public static final int PACKET_FIELD_NUMBER = 6;
        /**
         * Starts as the shared empty list, which cannot be modified; ensurePacketsIsMutable swaps
         * in a copy before any edit.
         */
        private Internal.ProtobufList<MessagePacket> packets;

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        @Override
        public List<MessagePacket> getPacketList() {
            return packets;
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        public List<? extends MessagePacketOrBuilder>
        getPacketOrBuilderList() {
            return packets;
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        @Override
        public int getPacketCount() {
            // Zero for a message with no packets.
            return packets.size();
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        @Override
        public MessagePacket getPacket(int index) {
            // Throws IndexOutOfBoundsException for an index outside 0 to count-1.
            return packets.get(index);
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        public MessagePacketOrBuilder getPacketOrBuilder(
                int index) {
            return packets.get(index);
        }

        private void ensurePacketsIsMutable() {
            // Reads the field once into tmp and replaces a frozen list, whether the shared empty
            // one or one frozen by MAKE_IMMUTABLE, with a mutable copy, so edits never reach a
            // list that another instance holds.
            Internal.ProtobufList<MessagePacket> tmp = packets;
            if (!tmp.isModifiable()) {
                packets =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void setPacket(
                int index, MessagePacket value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The copy must happen before set; setting into a frozen list would fail.
            ensurePacketsIsMutable();
            packets.set(index, value);
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void setPacket(
                int index, MessagePacket.Builder builderForValue) {
            ensurePacketsIsMutable();
            // The element builder is built before the set, so the stored packet is a snapshot
            // taken at that moment.
            packets.set(
                    index, builderForValue.build());
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void addPacket(MessagePacket value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Appends at the end, after the mutability copy.
            ensurePacketsIsMutable();
            packets.add(value);
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void addPacket(
                int index, MessagePacket value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensurePacketsIsMutable();
            // Inserts at index and shifts the later packets right; an index equal to the count
            // appends.
            packets.add(index, value);
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void addPacket(
                MessagePacket.Builder builderForValue) {
            ensurePacketsIsMutable();
            // Builds the element first and then appends the result.
            packets.add(builderForValue.build());
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void addPacket(
                int index, MessagePacket.Builder builderForValue) {
            ensurePacketsIsMutable();
            // Snapshot of the builder, inserted at index.
            packets.add(
                    index, builderForValue.build());
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void addAllPacket(
                Iterable<? extends MessagePacket> values) {
            ensurePacketsIsMutable();
            // Appends values in iteration order after the packets already present.
            AbstractMessageLite
                    .addAll(values, packets);
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void clearPacket() {
            // Replaces the reference with the shared empty list instead of clearing in place, so a
            // list shared with a built message stays intact.
            packets = emptyProtobufList();
        }

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        private void removePacket(int index) {
            // The list must be mutable before the removal; later packets shift left by one.
            ensurePacketsIsMutable();
            packets.remove(index);
        }

        /**
         * Writes the string fields first, then context if it is non-null, then each packet in list
         * order. A set but empty context is still written, as tag 42 followed by length 0.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            if (!cid.isEmpty()) {
                output.writeString(1, getCid());
            }
            if (!uid.isEmpty()) {
                output.writeString(2, getUid());
            }
            if (!sid.isEmpty()) {
                output.writeString(3, getSid());
            }
            if (!domain.isEmpty()) {
                output.writeString(4, getDomain());
            }
            // Presence is the null test, matching hasContext, and not an emptiness test.
            if (context != null) {
                output.writeMessage(5, getContext());
            }
            // One record per packet, in order; the order of packets survives a round trip.
            for (int i = 0; i < packets.size(); i++) {
                output.writeMessage(6, packets.get(i));
            }
        }

        @Override
        public int getSerializedSize() {
            // Returns the memoized total when one has been computed; -1 means none yet.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            // Adds each part under the same tests that writeTo uses. With cid "a" and an empty
            // context that is set, the total is (1+1+1) + (1 tag + 1 length + 0) = 5 bytes.
            size = 0;
            if (!cid.isEmpty()) {
                size += CodedOutputStream
                        .computeStringSize(1, getCid());
            }
            if (!uid.isEmpty()) {
                size += CodedOutputStream
                        .computeStringSize(2, getUid());
            }
            if (!sid.isEmpty()) {
                size += CodedOutputStream
                        .computeStringSize(3, getSid());
            }
            if (!domain.isEmpty()) {
                size += CodedOutputStream
                        .computeStringSize(4, getDomain());
            }
            // A set context adds its tag, a varint length and its own memoized size.
            if (context != null) {
                size += CodedOutputStream
                        .computeMessageSize(5, getContext());
            }
            for (int i = 0; i < packets.size(); i++) {
                // Each packet adds its tag, a varint length and its own getSerializedSize, so
                // every nested size is cached in its own packet.
                size += CodedOutputStream
                        .computeMessageSize(6, packets.get(i));
            }
            // Cached on this instance for later calls.
            memoizedSerializedSize = size;
            return size;
        }

        public static Message parseFrom(
                ByteString data) throws InvalidProtocolBufferException {
            // Parses through MERGE_FROM_STREAM, which merges repeated context records and appends
            // every packet record.
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Message parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // The registry is passed on to the nested readMessage calls in the stream branch.
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Message parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            // The array must contain exactly one Message encoding.
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Message parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Message parseFrom(InputStream input)
                throws java.io.IOException {
            // Reads to the end of the stream as one message.
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Message parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Message parseDelimitedFrom(InputStream input)
                throws java.io.IOException {
            // Uses a varint length prefix so that several Messages can share one stream; returns
            // null when the stream is already at its end.
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Message parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Message parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            // Continues from the stream's current position.
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Message parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            // Builder over the frozen default; the first change copies it.
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(Message prototype) {
            // Merges the prototype's set fields into a fresh builder; its packets are appended to
            // the builder's empty list.
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Mutable front for Message. Each change calls copyOnWrite and then a private method of
         * the instance; getters read the current instance directly.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Message, Builder> implements
                MessageOrBuilder {
            private Builder() {
                // The default instance is the starting prototype and is never written itself.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>string cid = 1;</code>
             *
             * @return The cid.
             */
            @Override
            public String getCid() {
                // Current cid of the builder, "" when unset.
                return instance.getCid();
            }

            /**
             * <code>string cid = 1;</code>
             *
             * @return The bytes for cid.
             */
            @Override
            public ByteString
            getCidBytes() {
                return instance.getCidBytes();
            }

            /**
             * <code>string cid = 1;</code>
             *
             * @param value The cid to set.
             * @return This builder for chaining.
             */
            public Builder setCid(
                    String value) {
                // The copy comes before the set, so Messages already built keep their old cid.
                copyOnWrite();
                instance.setCid(value);
                return this;
            }

            /**
             * <code>string cid = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearCid() {
                copyOnWrite();
                // Resets cid on the builder's own instance.
                instance.clearCid();
                return this;
            }

            /**
             * <code>string cid = 1;</code>
             *
             * @param value The bytes for cid to set.
             * @return This builder for chaining.
             */
            public Builder setCidBytes(
                    ByteString value) {
                copyOnWrite();
                // UTF-8 validation happens in the instance setter.
                instance.setCidBytes(value);
                return this;
            }

            /**
             * <code>string uid = 2;</code>
             *
             * @return The uid.
             */
            @Override
            public String getUid() {
                return instance.getUid();
            }

            /**
             * <code>string uid = 2;</code>
             *
             * @return The bytes for uid.
             */
            @Override
            public ByteString
            getUidBytes() {
                return instance.getUidBytes();
            }

            /**
             * <code>string uid = 2;</code>
             *
             * @param value The uid to set.
             * @return This builder for chaining.
             */
            public Builder setUid(
                    String value) {
                copyOnWrite();
                // Copy-then-set order, as in every mutator of this builder.
                instance.setUid(value);
                return this;
            }

            /**
             * <code>string uid = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearUid() {
                copyOnWrite();
                // Clears uid; the other fields keep their values.
                instance.clearUid();
                return this;
            }

            /**
             * <code>string uid = 2;</code>
             *
             * @param value The bytes for uid to set.
             * @return This builder for chaining.
             */
            public Builder setUidBytes(
                    ByteString value) {
                copyOnWrite();
                // Invalid UTF-8 throws and leaves uid unchanged.
                instance.setUidBytes(value);
                return this;
            }

            /**
             * <code>string sid = 3;</code>
             *
             * @return The sid.
             */
            @Override
            public String getSid() {
                return instance.getSid();
            }

            /**
             * <code>string sid = 3;</code>
             *
             * @return The bytes for sid.
             */
            @Override
            public ByteString
            getSidBytes() {
                return instance.getSidBytes();
            }

            /**
             * <code>string sid = 3;</code>
             *
             * @param value The sid to set.
             * @return This builder for chaining.
             */
            public Builder setSid(
                    String value) {
                copyOnWrite();
                // Stores sid after the copy step.
                instance.setSid(value);
                return this;
            }

            /**
             * <code>string sid = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSid() {
                copyOnWrite();
                // sid returns to "" and is omitted from the encoding.
                instance.clearSid();
                return this;
            }

            /**
             * <code>string sid = 3;</code>
             *
             * @param value The bytes for sid to set.
             * @return This builder for chaining.
             */
            public Builder setSidBytes(
                    ByteString value) {
                copyOnWrite();
                // Bytes are validated as UTF-8 before they are stored.
                instance.setSidBytes(value);
                return this;
            }

            /**
             * <code>string domain = 4;</code>
             *
             * @return The domain.
             */
            @Override
            public String getDomain() {
                return instance.getDomain();
            }

            /**
             * <code>string domain = 4;</code>
             *
             * @return The bytes for domain.
             */
            @Override
            public ByteString
            getDomainBytes() {
                return instance.getDomainBytes();
            }

            /**
             * <code>string domain = 4;</code>
             *
             * @param value The domain to set.
             * @return This builder for chaining.
             */
            public Builder setDomain(
                    String value) {
                copyOnWrite();
                // Stores domain on the builder's copy.
                instance.setDomain(value);
                return this;
            }

            /**
             * <code>string domain = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDomain() {
                copyOnWrite();
                // Resets domain to the empty default.
                instance.clearDomain();
                return this;
            }

            /**
             * <code>string domain = 4;</code>
             *
             * @param value The bytes for domain to set.
             * @return This builder for chaining.
             */
            public Builder setDomainBytes(
                    ByteString value) {
                copyOnWrite();
                // Only valid UTF-8 is accepted.
                instance.setDomainBytes(value);
                return this;
            }

            /**
             * <code>MessageContext context = 5;</code>
             *
             * @return Whether the context field is set.
             */
            @Override
            public boolean hasContext() {
                // False until a context is set or merged, and again after clearContext.
                return instance.hasContext();
            }

            /**
             * <code>MessageContext context = 5;</code>
             *
             * @return The context.
             */
            @Override
            public MessageContext getContext() {
                // Never null; it returns the shared empty default when the field is unset.
                return instance.getContext();
            }

            /**
             * <code>MessageContext context = 5;</code>
             */
            public Builder setContext(MessageContext value) {
                // A null value throws NullPointerException from setContext, after the builder's
                // instance has already been copied.
                copyOnWrite();
                instance.setContext(value);
                return this;
            }

            /**
             * <code>MessageContext context = 5;</code>
             */
            public Builder setContext(
                    MessageContext.Builder builderForValue) {
                copyOnWrite();
                // Stores a snapshot built from builderForValue; later changes to that builder do
                // not show up here.
                instance.setContextFromBuilder(builderForValue);
                return this;
            }

            /**
             * <code>MessageContext context = 5;</code>
             */
            public Builder mergeContext(MessageContext value) {
                copyOnWrite();
                // Merges into an existing non-default context, or stores value when there is none.
                instance.mergeContext(value);
                return this;
            }

            /**
             * <code>MessageContext context = 5;</code>
             */
            public Builder clearContext() {
                copyOnWrite();
                // Sets the field back to null, so hasContext becomes false.
                instance.clearContext();
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            @Override
            public List<MessagePacket> getPacketList() {
                // The unmodifiable wrapper makes packets changeable only through the builder's
                // methods.
                return java.util.Collections.unmodifiableList(
                        instance.getPacketList());
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            @Override
            public int getPacketCount() {
                // Number of packets currently held by the builder's instance.
                return instance.getPacketCount();
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            @Override
            public MessagePacket getPacket(int index) {
                // Throws IndexOutOfBoundsException for an index outside the list.
                return instance.getPacket(index);
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder setPacket(
                    int index, MessagePacket value) {
                copyOnWrite();
                // A null packet throws NullPointerException from the instance method after the
                // copy step.
                instance.setPacket(index, value);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder setPacket(
                    int index, MessagePacket.Builder builderForValue) {
                copyOnWrite();
                // Builds the element and replaces the packet at index.
                instance.setPacket(index, builderForValue);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder addPacket(MessagePacket value) {
                copyOnWrite();
                // Appends one packet; a null packet throws.
                instance.addPacket(value);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder addPacket(
                    int index, MessagePacket value) {
                copyOnWrite();
                // Inserts at index, which may equal the count.
                instance.addPacket(index, value);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder addPacket(
                    MessagePacket.Builder builderForValue) {
                copyOnWrite();
                // Appends a snapshot built from the element builder.
                instance.addPacket(builderForValue);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder addPacket(
                    int index, MessagePacket.Builder builderForValue) {
                copyOnWrite();
                // Inserts a snapshot built from the element builder at index.
                instance.addPacket(index, builderForValue);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder addAllPacket(
                    Iterable<? extends MessagePacket> values) {
                copyOnWrite();
                // Appends all values after the existing packets.
                instance.addAllPacket(values);
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder clearPacket() {
                copyOnWrite();
                // Swaps in the shared empty list, leaving any list that a built message holds
                // unchanged.
                instance.clearPacket();
                return this;
            }

            /**
             * <code>repeated MessagePacket packet = 6;</code>
             */
            public Builder removePacket(int index) {
                copyOnWrite();
                // Removes the packet at index; later indices shift down by one.
                instance.removePacket(index);
                return this;
            }
        }

        @Override
        @SuppressWarnings({"unchecked"})
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    // Blank message with empty strings, a null context and the shared empty list.
                    return new Message();
                }
                case IS_INITIALIZED: {
                    // No field is required, so nothing is checked here.
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes the list, so later edits go through the copy in
                    // ensurePacketsIsMutable; the strings and the context reference need no
                    // freezing here.
                    packets.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    // Fresh builder around DEFAULT_INSTANCE.
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    Message other = (Message) arg1;
                    // For strings, a non-empty value in other replaces this one under merging, and
                    // an empty one is ignored.
                    cid = visitor.visitString(!cid.isEmpty(), cid, !other.cid.isEmpty(), other.cid);
                    uid = visitor.visitString(!uid.isEmpty(), uid, !other.uid.isEmpty(), other.uid);
                    sid = visitor.visitString(!sid.isEmpty(), sid, !other.sid.isEmpty(), other.sid);
                    domain = visitor.visitString(!domain.isEmpty(), domain, !other.domain.isEmpty(), other.domain);
                    // Under merging, two set contexts are merged field by field, and if only one
                    // side is set, that side is kept.
                    context = visitor.visitMessage(context, other.context);
                    // Under merging, the packets of other are appended after this one's: 2 packets
                    // merged with 3 give 5, with the original 2 first.
                    packets = visitor.visitList(packets, other.packets);
                    if (visitor == MergeFromVisitor.INSTANCE) {
                        bitField0 |= other.bitField0;
                    }
                    // Returns this instance, now holding the combined values.
                    return this;
                }
                // Reads tagged fields until the end of input. String fields keep the last value
                // read, context records are merged, and every packet record is appended.
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            // readTag returns 0 at the end of input.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    cid = input.readStringRequireUtf8();
                                    break;
                                case 18:
                                    uid = input.readStringRequireUtf8();
                                    break;
                                case 26:
                                    sid = input.readStringRequireUtf8();
                                    break;
                                case 34:
                                    domain = input.readStringRequireUtf8();
                                    break;
                                case 42: {
                                    // merge into an already present context instead of replacing it
                                    MessageContext.Builder subBuilder = null;
                                    if (context != null) {
                                        subBuilder = context.toBuilder();
                                    }
                                    // readMessage reads a length prefix and then parses exactly
                                    // that many bytes with the MessageContext parser.
                                    context = input.readMessage(MessageContext.parser(), extensionRegistry);
                                    // Non-empty strings in the newly read record override the
                                    // earlier ones, and empty ones keep them: an earlier ln "a"
                                    // survives a later record that sets only lv.
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(context);
                                        context = subBuilder.buildPartial();
                                    }
                                    break;
                                }
                                case 50:
                                    // Each tag-50 record appends one packet in arrival order; the
                                    // list is copied to a modifiable one before the first add.
                                    if (!packets.isModifiable()) {
                                        packets = GeneratedMessageLite.mutableCopy(packets);
                                    }
                                    // Each packet is parsed from its own length-delimited slice of
                                    // the input.
                                    packets.add(input.readMessage(MessagePacket.parser(), extensionRegistry));
                                    break;
                                default:
                                    // Unknown fields are skipped; an end-group tag ends the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped because dynamicMethod declares no checked exceptions; the
                        // partially parsed message is attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // I/O failures are reported as InvalidProtocolBufferException.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                    break;
                }
                case GET_DEFAULT_INSTANCE: {
                    // Falls to the shared return of DEFAULT_INSTANCE.
                    break;
                }
                case GET_PARSER: {
                    // Double-checked locking creates a single parser, published through the
                    // volatile field.
                    if (PARSER == null) {
                        synchronized (Message.class) {
                            if (PARSER == null) {
                                PARSER =
                                        new DefaultInstanceBasedParser<>(
                                                DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                }
                default:
                    // Rejects method values that this class does not handle.
                    throw new UnsupportedOperationException();
            }
            // Reached only through the break statements in MERGE_FROM_STREAM and
            // GET_DEFAULT_INSTANCE.
            return DEFAULT_INSTANCE;
        }


        /**
         * Frozen empty Message that serves as the prototype for builders and parsers and as the
         * source for clear methods.
         */
        private static final Message DEFAULT_INSTANCE;

        static {
            Message defaultInstance = new Message();

            DEFAULT_INSTANCE = defaultInstance;
            // makeImmutable freezes the default's empty packet list through MAKE_IMMUTABLE.
            defaultInstance.makeImmutable();
        }

        public static Message getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Set lazily by GET_PARSER and volatile so that other threads see it fully built.
         */
        private static volatile com.google.protobuf.Parser<Message> PARSER;

        public static com.google.protobuf.Parser<Message> parser() {
            // Goes through getParserForType to GET_PARSER.
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    // Read-only contract implemented by Message and its Builder. getContext never returns null, so
    // callers should use hasContext to test whether field 5 is set.
    public interface MessageOrBuilder extends
            MessageLiteOrBuilder {

        /**
         * <code>string cid = 1;</code>
         *
         * @return The cid.
         */
        String getCid();

        /**
         * <code>string cid = 1;</code>
         *
         * @return The bytes for cid.
         */
        ByteString
        getCidBytes();

        /**
         * <code>string uid = 2;</code>
         *
         * @return The uid.
         */
        String getUid();

        /**
         * <code>string uid = 2;</code>
         *
         * @return The bytes for uid.
         */
        ByteString
        getUidBytes();

        /**
         * <code>string sid = 3;</code>
         *
         * @return The sid.
         */
        String getSid();

        /**
         * <code>string sid = 3;</code>
         *
         * @return The bytes for sid.
         */
        ByteString
        getSidBytes();

        /**
         * <code>string domain = 4;</code>
         *
         * @return The domain.
         */
        String getDomain();

        /**
         * <code>string domain = 4;</code>
         *
         * @return The bytes for domain.
         */
        ByteString
        getDomainBytes();

        /**
         * <code>MessageContext context = 5;</code>
         *
         * @return Whether the context field is set.
         */
        boolean hasContext();

        /**
         * <code>MessageContext context = 5;</code>
         *
         * @return The context.
         */
        Message.MessageContext getContext();

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        List<Message.MessagePacket>
        getPacketList();

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        Message.MessagePacket getPacket(int index);

        /**
         * <code>repeated MessagePacket packet = 6;</code>
         */
        int getPacketCount();
    }
}
