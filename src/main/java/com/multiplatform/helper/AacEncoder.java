/*
 * Encodes a raw PCM file into an AAC file made of ADTS frames, using an Android MediaCodec
 * encoder. convertToAac skips a 44-byte WAV header, feeds the rest to the codec one buffer at a
 * time, and writes each encoded output buffer behind a 7-byte header built by writeAdtsHeader.
 * Input and output are polled in one loop until the codec reports end of stream. Subclasses
 * receive read progress as a percentage through onProgress, computed from the totalBytes and
 * bytesRead fields.
 */
package com.multiplatform.helper;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class AacEncoder {

    /**
     * Progress counters in bytes. totalBytes starts at 1 and is set to the input file length in
     * convertToAac, while bytesRead only grows by each non-negative read.
     */
    double totalBytes = 1, bytesRead = 0;

    /**
     * Fills the first 7 bytes of packet with an ADTS header: the sync word with a flag saying no
     * CRC follows, the profile minus one, the sampling-frequency index, the channel configuration,
     * and a 13-bit frame length spread over bytes 3 to 5. packetLength must include the 7 header
     * bytes. For 307 bytes, byte 3 gets 307 >> 11 = 0, byte 4 gets 307 >> 3 = 38, and byte 5 gets
     * ((307 & 7) << 5) + 0x1F = 127.
     */
    private void writeAdtsHeader(byte[] packet, int packetLength) {
        int profile = 2;
        int sampleRate = 4;
        int channels = 1;

        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // With these values this is (1 << 6) + (4 << 2) + 0 = 0x40 + 0x10 = 0x50, and the high
        // channel bit is 0 because the channel count is 1.
        packet[2] = (byte) (((profile - 1) << 6) + (sampleRate << 2) + (channels >> 2));
        packet[3] = (byte) (((channels & 3) << 6) + (packetLength >> 11));
        packet[4] = (byte) ((packetLength & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Reads the whole input and returns only after the encoder has emitted its last frame. It
     * throws IOException if either file cannot be opened or the codec cannot be created.
     */
    public void convertToAac(String inputFilePath, String outputFilePath) throws IOException{
        File inputFile = new File(inputFilePath);

        Logger.logWithTag("File", String.valueOf(inputFile.length()));
        FileInputStream inStream = new FileInputStream(inputFile);
        // skip the WAV header
        inStream.skip(44);

        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC; // not HE

        File outputFile = new File(outputFilePath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        FileOutputStream outStream = new FileOutputStream(outputFile);

        // The length still counts the 44 skipped header bytes, so the ratio stays just under 1.
        // With 1,000,044 bytes and 500,000 read, progress is 49.
        totalBytes = inputFile.length();

        // Picks the encoder by codec name rather than by MIME type, so this fails if the device
        // has no codec with that name.
        MediaCodec mediaCodec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
        // Mono, 44100 Hz, 128 kbps AAC-LC. The WAV header is skipped without being parsed, so the
        // input samples are taken to match this rate and channel count already, and
        // writeAdtsHeader hard-codes the same profile and single channel.
        MediaFormat outputFormat = new MediaFormat();
        outputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        mediaCodec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();

        // These arrays are indexed by what dequeueInputBuffer and dequeueOutputBuffer return. The
        // output array is fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = mediaCodec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();

        boolean encoderDone = false;
        boolean inputDone = false;

        while (!encoderDone) {

            // A zero timeout makes both dequeue calls return at once, so the loop keeps polling
            // input and output in turn until a buffer is free.
            long timeoutUs = 0L;
            int inputBufIndex = inputDone ? -1 : mediaCodec.dequeueInputBuffer(timeoutUs);
            if (inputBufIndex >= 0) {
                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                dstBuf.clear();
                // The whole array is put into the codec buffer, but only numRead bytes are queued
                // as valid input.
                byte[] buffer = new byte[dstBuf.capacity()];
                int numRead = 0;
                try {
                    // A read error is printed and counted as zero bytes read, which then ends the
                    // input below.
                    numRead = inStream.read(buffer, 0, dstBuf.capacity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // At end of file read returns -1, which becomes an empty end-of-stream buffer.
                if(numRead < 0){
                    numRead = 0;
                }
                else{
                    bytesRead+=numRead;
                    // Clamped to 100 before it is reported.
                    int percentage = (int)((bytesRead / totalBytes) * 100);
                    onProgress(percentage>100?100:percentage);
                }

                codecInputBuffers[inputBufIndex].put(buffer);
                // A full buffer is queued as normal input. Any short read is taken as the end of
                // input; the output is then drained until the encoder marks its end of stream.
                if(numRead==dstBuf.capacity())
                    mediaCodec.queueInputBuffer(inputBufIndex, 0, numRead, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                else if(numRead<dstBuf.capacity()) {
                    mediaCodec.queueInputBuffer(inputBufIndex, 0, numRead, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                }
            }

            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
            if (!encoderDone) {
                // Negative results other than the buffers-changed code, such as no output being
                // ready yet, are ignored and the loop polls again.
                int outputBufIndex = mediaCodec.dequeueOutputBuffer(outBuffInfo, timeoutUs);
                if (outputBufIndex >= 0) {
                    int outBitsSize = outBuffInfo.size;
                    Log.d("test", "Offset:" + outBuffInfo.offset);
                    Log.d("test", "Size:" + outBuffInfo.size);
                    Log.d("test", "Time:" + outBuffInfo.presentationTimeUs);
                    Log.d("test", "Flags:" + outBuffInfo.flags);
                    int outPacketSize = outBitsSize + 7;    // 7 is ADTS size
                    ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];

                    // Position and limit restrict the buffer to the valid encoded bytes, so the
                    // get below copies exactly outBitsSize bytes.
                    outBuf.position(outBuffInfo.offset);
                    outBuf.limit(outBuffInfo.offset + outBitsSize);

                    try {
                        // Each output buffer becomes one frame in the file: the header first, then
                        // the encoded data copied in at offset 7.
                        byte[] data = new byte[outPacketSize];
                        writeAdtsHeader(data, outPacketSize);
                        outBuf.get(data, 7, outBitsSize);
                        outBuf.position(outBuffInfo.offset);
                        outStream.write(data, 0, data.length);
                    } catch (IOException e) {
                        // A failed write is logged and skipped, and the buffer is still released
                        // so the codec can go on.
                        Logger.logWithTag("test", "failed writing bitstream data to file");
                        e.printStackTrace();
                    }
                    outBuf.clear();
                    mediaCodec.releaseOutputBuffer(outputBufIndex, false);

                    Log.d("test", "  dequeued " + outBitsSize + " bytes of output data.");
                    Log.d("test", "  wrote " + outPacketSize + " bytes into output file.");

                    // Only the codec's own end-of-stream flag ends the loop, so output keeps being
                    // drained after inputDone is set.
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = mediaCodec.getOutputBuffers();
                }
            }
        }
        // The streams are closed and the codec is stopped before it is released. These steps run
        // only when the loop ends without an exception.
        inStream.close();
        outStream.close();
        mediaCodec.stop();
        mediaCodec.release();
    }

    /**
     * Called on the thread running convertToAac with a value from 0 to 100 after each non-negative
     * read.
     */
    public abstract void onProgress(int percent);
}
