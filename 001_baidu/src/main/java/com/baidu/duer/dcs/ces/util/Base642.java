package com.baidu.duer.dcs.ces.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 分段的 Base64 编解码, 供 Base64InputStream/Base64OutputStream 逐块处理: 每次 process 的结果放在
 * output 的前 outputLength 个字节, 不满一组的输入留到下一次; flags 同 android.util.Base64.
 */
public class Base642 {

    public abstract static class Coder {
        public byte[] output;
        public int outputLength;
        protected final int flags;
        protected final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Coder(int flags, byte[] output) {
            this.flags = flags;
            this.output = output;
        }

        /**
         * @param finish true 时处理完剩下的全部输入
         * @return false 表示输入不是合法的 Base64
         */
        public boolean process(byte[] input, int offset, int len, boolean finish) {
            take(input, offset, len);
            byte[] data = pending.toByteArray();
            int n = finish ? data.length : data.length / groupSize() * groupSize();
            pending.reset();
            pending.write(data, n, data.length - n);
            byte[] result;
            try {
                result = n == 0 ? new byte[0] : code(data, n);
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (output == null || output.length < result.length) {
                output = new byte[result.length];
            }
            System.arraycopy(result, 0, output, 0, result.length);
            outputLength = result.length;
            return true;
        }

        /**
         * len 个输入字节最多产生的输出字节数
         */
        public abstract int maxOutputSize(int len);

        abstract int groupSize();

        abstract void take(byte[] input, int offset, int len);

        abstract byte[] code(byte[] data, int len);
    }

    public static class Encoder extends Coder {
        public Encoder(int flags, byte[] output) {
            super(flags, output);
        }

        @Override
        public int maxOutputSize(int len) {
            int size = (len + pending.size() + 2) / 3 * 4;
            return size + (size / 76 + 1) * 2;
        }

        @Override
        int groupSize() {
            return 3;
        }

        @Override
        void take(byte[] input, int offset, int len) {
            pending.write(input, offset, len);
        }

        @Override
        byte[] code(byte[] data, int len) {
            return Base64.encode(data, 0, len, flags);
        }
    }

    public static class Decoder extends Coder {
        public Decoder(int flags, byte[] output) {
            super(flags, output);
        }

        @Override
        public int maxOutputSize(int len) {
            return (len + pending.size()) * 3 / 4 + 3;
        }

        @Override
        int groupSize() {
            return 4;
        }

        /**
         * 换行和空白不算在分组里
         */
        @Override
        void take(byte[] input, int offset, int len) {
            for (int i = offset; i < offset + len; i++) {
                if (!Character.isWhitespace(input[i])) {
                    pending.write(input[i]);
                }
            }
        }

        @Override
        byte[] code(byte[] data, int len) {
            return Base64.decode(data, 0, len, flags);
        }
    }
}
