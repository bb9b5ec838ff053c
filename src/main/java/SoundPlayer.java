import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * @brief Handles the sound output for the application.
 * This class plays a song module loaded from a resource file.
 */
public class SoundPlayer implements Runnable {
    private volatile Thread playThread;
    SourceDataLine line;  //Sound line
    boolean lineReady=true;  //If sound line is ready
    InputStream dataStream;  //Sound data stream
    int sampleRate;  //Sound sample rate
    int samplesPerTick;
    int tickSamples;
    int bufferOffset;
    int cellIndex;
    int spareCounter=0;
    int voiceBase,voiceCount,fromPitch,toPitch,sampleValue;
    int octave,mixed,tickCounter;

    int[] pitchTable=new int[200];
    int[] periodTable=new int[64];

    int[] voiceState=new int[6400];
    int[] activeVoices=new int[64];
    int[] slideSpeed=new int[6400],slideAccum=new int[6400],slideStep=new int[6400],
            slideDir=new int[6400],
            slideSource=new int[6400],slideRemain=new int[6400],
            slideLength=new int[6400],channelScale=new int[64];

    byte[] outputBuffer=new byte[100000];
    int[] songData=new int[30000];

    int songLength,instrumentCount,sampleTableCount,trackCount,tableOffset,dataPos,speed,tempo,instrument,stepSize,baseStep,loopMode,instFlags,shiftAmount;

    int[] phaseFlags=new int[64];

    int loopFlag;
    int[] samplePos=new int[200],instOffsetA=new int[200],
            instTable=new int[200],
            instFlags2=new int[200],
            sampleLength=new int[200];
    int sampleEnd;
    int[] loopStart=new int[200],loopEnd=new int[200],periodScale=new int[200],
            waveOffset=new int[200];
    int channel,patternPos,rowIndex;
    int[] trackStart=new int[200],
            trackRows=new int[200],
            orderTable=new int[200];
    int orderCopyPos,trackOffset,trackIndex,orderPos;
    int[] noteArr=new int[30000],instrumentArr=new int[30000],effectCmdArr=new int[30000],effectParamArr=new int[30000],
            volumeArr=new int[30000];

    int currentEffect,voiceIdx,effectParam,voiceVolume;
    int[] rateArr=new int[30000],
            periodArr=new int[30000];
    int[] mixBuffer=new int[200000];
    int noteOff,divisor;

    int readResult,dataLength;
    int songLoops=0;
    int sampleRaw,sampleSigned;
    int state;

    int[][] channelHistory;
    int[] trackHistory;
    int[] orderHistory;
    int[] rowHistory;
    int[] channelCounts;
    int[][] effectHistory;
    int historyIndex=0;

    double bufferFraction;
    int startupTicks;
    boolean updating,stopped;

    boolean started=false;
    boolean orderJump;
    int pendingCount;
    long lastTime;

    public int getRow(){
        return rowHistory[historyIndex];
    }

    public int getOrder(){
        return orderHistory[historyIndex];
    }

    public int[] getChannelNotes(){
        return channelHistory[historyIndex];
    }

    public int getEffectParam(int index){
        return effectHistory[historyIndex][index];
    }

    public SoundPlayer(String name){
        dataStream = getClass().getResourceAsStream(name); //Load file

        //Read the sound data into songData integer array
        dataLength = 0;
        while(readResult != -1){
            try{
                readResult = dataStream.read();
            }catch(IOException e){}
            if(readResult != -1)songData[dataLength] = readResult;
            dataLength++;
        }
        try{dataStream.close();}catch(IOException e){}
        readResult = dataLength;

        state = 0;
        channelHistory=new int[128][16];
        channelCounts=new int[16];
        bufferFraction=0.0;
        startupTicks=0;
        effectHistory=new int[128][16];
        rowHistory=new int[128];
        trackHistory=new int[128];
        orderHistory=new int[128];
        updating=false;
        stopped=true;
        pendingCount=0;
        orderJump=false;
    }

    public int available(){
        return line.available();
    }

    public boolean isStopped(){
        return stopped;
    }

    public void loadSong() {//Load song and individual channel notes and effect info from the sound data file
        //Read sound data details into variablers
        speed = songData[50];
        tempo = songData[51];
        songLength = songData[32] + (songData[33] << 8);
        instrumentCount = songData[34] + (songData[35] << 8);
        sampleTableCount = songData[36] + (songData[37] << 8);
        trackCount = songData[38] + (songData[39] << 8);

        //Load sound instrument data
        tableOffset = songData[192+songLength+(instrumentCount << 2)] + (songData[193+songLength+(instrumentCount << 2)] << 8) + (songData[194+songLength+(instrumentCount << 2)] << 16) + (songData[195+songLength+(instrumentCount << 2)] << 24);
        for (instrument = 1; instrument < sampleTableCount+1; instrument++) {
            int i = 80 * (instrument - 1);
            instOffsetA[instrument] = songData[tableOffset+17+i];
            instTable[instrument] = songData[tableOffset+18+i];
            instFlags2[instrument] = songData[tableOffset+19+i];
            sampleLength[instrument] = songData[tableOffset+48+i] + (songData[tableOffset+49+i] << 8);
            loopStart[instrument] = (songData[tableOffset+52+i] + (songData[tableOffset+53+i] << 8)) << 12;
            loopEnd[instrument] = (songData[tableOffset+56+i] + (songData[tableOffset+57+i] << 8)) << 12;
            periodScale[instrument] = songData[tableOffset+60+i] + (songData[tableOffset+61+i] << 8);
            waveOffset[instrument] = songData[tableOffset+72+i] + (songData[tableOffset+73+i] << 8) + (songData[tableOffset+74+i] << 16) + (songData[tableOffset+75+i] << 24);
        }

        //Calculate data position
        int i = songLength + (instrumentCount << 2) + (sampleTableCount << 2);
        dataPos = songData[192+i] + (songData[193+i] << 8) + (songData[194+i] << 16) + (songData[195+i] << 24);

        for (orderCopyPos = 0; orderCopyPos < songLength; orderCopyPos++){//Copy song order
            orderTable[orderCopyPos] = songData[192+orderCopyPos];
        }

        //Load notes
        patternPos = 0;
        trackOffset = 0;
        for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            int[] noteFlags = new int[64];
            int[] lastNote = new int[64];
            int[] lastInstrument = new int[64];
            int[] lastEffectCmd = new int[64];
            int[] lastEffectParam = new int[64];
            int[] lastVolume = new int[64];
            trackStart[trackIndex] = songData[dataPos+patternPos] + (songData[dataPos+patternPos+1] << 8);
            trackRows[trackIndex] = songData[dataPos+patternPos+2] + (songData[dataPos+patternPos+3] << 8);

            patternPos = patternPos+8;
            for (rowIndex = 0; rowIndex < 64; rowIndex++) {
                for (channel = 0; channel < 8; channel++) {
                    int cell = channel + (rowIndex << 3) + trackOffset;
                    noteArr[cell] = 199;
                    instrumentArr[cell] = 0;
                    volumeArr[cell] = 255;
                    effectCmdArr[cell] = 0;
                    effectParamArr[cell] = 0;
                }
            }

            for (channel = 0; channel < 8; channel++) {
                noteFlags[channel] = 0;
            }
            for (rowIndex = 0; rowIndex < trackRows[trackIndex]; ) {
                int note = songData[dataPos+patternPos];
                patternPos++;
                if (note == 0) {
                    rowIndex++;
                }
                if (note != 0) {
                    channel = (note-1) & 63;
                    if ((note & 128) == 128) {
                        noteFlags[channel]=songData[dataPos+patternPos];
                        patternPos++;
                    }
                    note=noteFlags[channel];
                    if ((note&1)==1) {
                        noteArr[channel+(rowIndex<<3)+trackOffset]=songData[dataPos+patternPos];
                        lastNote[channel]=songData[dataPos+patternPos];
                        patternPos++;
                    }
                    if ((note&2)==2) {
                        instrumentArr[channel+(rowIndex<<3)+trackOffset]=songData[dataPos+patternPos];
                        lastInstrument[channel]=songData[dataPos+patternPos];
                        patternPos++;
                    }
                    if ((note&4)==4) {
                        volumeArr[channel+(rowIndex<<3)+trackOffset]=songData[dataPos+patternPos];
                        lastVolume[channel]=songData[dataPos+patternPos];
                        patternPos++;
                    }
                    if ((note&8)==8) {
                        effectCmdArr[channel+(rowIndex<<3)+trackOffset]=songData[dataPos+patternPos];
                        lastEffectCmd[channel]=songData[dataPos+patternPos];
                        patternPos++;
                        effectParamArr[channel+(rowIndex<<3)+trackOffset]=songData[dataPos+patternPos];
                        lastEffectParam[channel]=songData[dataPos+patternPos];
                        patternPos++;
                    }
                    if ((note&16)==16) {
                        noteArr[channel+(rowIndex<<3)+trackOffset]=lastNote[channel];
                    }
                    if ((note&32)==32) {
                        instrumentArr[channel+(rowIndex<<3)+trackOffset]=lastInstrument[channel];
                    }
                    if ((note&64)==64) {
                        volumeArr[channel+(rowIndex<<3)+trackOffset]=lastVolume[channel];
                    }
                    if ((note&128)==128) {
                        effectCmdArr[channel+(rowIndex<<3)+trackOffset]=lastEffectCmd[channel];
                        effectParamArr[channel+(rowIndex<<3)+trackOffset]=lastEffectParam[channel];
                    }
                }
            }
            trackOffset = trackOffset+512;
        }

        for (int index = 0; index < 64; index++) {//Clear period tables
            channelScale[index] = 0;
            periodTable[index] = 0;
        }
        //Create note tables
        trackOffset = 0;
        for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            int[] noteVals=new int[64];
            cellIndex = 0;
            for (rowIndex = 0; rowIndex < trackRows[trackIndex]; rowIndex++) {
                for (channel = 0; channel < 8; channel++) {
                    sampleValue=0;
                    if (noteArr[cellIndex+trackOffset]!=199) {
                        if (noteArr[cellIndex+trackOffset]<=200) {
                            sampleValue=pitchTable[noteArr[cellIndex+trackOffset]];
                            noteVals[channel]=sampleValue;
                        }
                    } else sampleValue=noteVals[channel];

                    if (instrumentArr[cellIndex+trackOffset]!=0) {
                        if (instrumentArr[cellIndex+trackOffset]<=200) {
                            channelScale[channel]=periodScale[instrumentArr[cellIndex+trackOffset]];
                        }
                    }

                    if (channelScale[channel]!=0) {
                        if (sampleValue!=0) {
                            divisor=sampleValue / channelScale[channel];
                            if (divisor!=0) periodTable[channel]=14317056/divisor;
                        }
                    }
                    rateArr[cellIndex+trackOffset]=periodTable[channel] >> 3;
                    periodArr[cellIndex+trackOffset]=periodTable[channel];
                    cellIndex++;
                }
            }
            trackOffset=trackOffset+512;
        }
        orderPos = 0;
        trackIndex = orderTable[orderPos];
    }

    public void renderVoice(){//Render current voice
        if (noteOff==1) {
            if (voiceState[voiceBase+3]==1) {
                voiceState[voiceBase]=0;
                voiceState[voiceBase+3]=0;
                channelCounts[channel] = 0;
            }
        }
        baseStep=stepSize;
        for (int sampleCounter = 0; sampleCounter < samplesPerTick; sampleCounter++) {
            if (voiceState[voiceBase+3]==1) {
                if (loopMode>0) {
                    if (samplePos[channel]>loopEnd[instrument]) {
                        if (loopFlag==0) samplePos[channel]=loopStart[instrument];
                        else {
                            if (phaseFlags[channel]==0) phaseFlags[channel]=255;
                        }
                    }
                    if (samplePos[channel]<(loopStart[instrument]+4096)) {
                        if (loopFlag!=0) {
                            if (phaseFlags[channel]==255) phaseFlags[channel]=0;
                        }
                    }
                }

                if (shiftAmount==0)
                    mixBuffer[sampleCounter+bufferOffset]=songData[waveOffset[instrument]+(samplePos[channel] >> 12 << 1)]+(songData[waveOffset[instrument]+(samplePos[channel] >> 12 << 1)+1] << 8);
                else
                    mixBuffer[sampleCounter+bufferOffset]=(songData[waveOffset[instrument]+(samplePos[channel] >> 12)] << 8);

                if (phaseFlags[channel]==0) samplePos[channel]=samplePos[channel]+stepSize;
                else samplePos[channel]=samplePos[channel]-stepSize;

                if (currentEffect==7) {
                    if (slideDir[voiceIdx]==0) {
                        if (slideRemain[voiceIdx] >> 8<slideLength[voiceIdx]) {
                            slideAccum[voiceIdx]+=slideStep[voiceIdx];
                            slideRemain[voiceIdx]+=slideStep[voiceIdx];
                        }
                        stepSize=baseStep + (slideAccum[voiceIdx]>>11);
                    }
                    if (slideDir[voiceIdx]==1) {
                        if (slideRemain[voiceIdx] >> 8<slideLength[voiceIdx]) {
                            slideAccum[voiceIdx]-=slideStep[voiceIdx];
                            slideRemain[voiceIdx]+=slideStep[voiceIdx];
                        }
                        stepSize=baseStep + (slideAccum[voiceIdx]>>11);
                    }
                }

                if (samplePos[channel]>=sampleEnd) {
                    if (loopMode==0) {
                        voiceState[voiceBase+3]=0;
                        voiceState[voiceBase]=0;
                        channelCounts[channel] = 0;
                        slideAccum[448+channel]=0;
                    }
                }
            } else mixBuffer[sampleCounter+bufferOffset]=0;
        }
    }

    public void processRow() {
        // Go to next row of pattern
        rowIndex ++;

        if (rowIndex > (trackRows[trackIndex]-1) || orderJump) {// Go to next track in order
            orderPos++;
            if (orderPos > (songLength-2)) { // Reset to beginning of order
                orderPos = 0;
                songLoops++;
            }
            trackIndex = orderTable[orderPos];
            rowIndex = 0;
            orderJump=false;
        }
        trackOffset = (trackIndex * 512);

        bufferOffset = 0;
        voiceCount = 0;

        for (channel = 0; channel < 8; channel++) {// For each channel do:
            voiceBase=channel<<3;
            cellIndex = channel + (rowIndex << 3) + trackOffset; // Get current pattern position
            currentEffect = effectCmdArr[cellIndex]; // Get current effect command
            effectParam = effectParamArr[cellIndex]; // Get current effect parameter
            noteOff=0;

            if (currentEffect==3) {
                orderJump=true;
            }

            if (currentEffect==20 && effectParam!=0) {
                tempo=effectParam;// Set tempo
            }

            if (currentEffect==19) noteOff=1;// Trigger note cut

            if (currentEffect==2) { orderPos=effectParam-1; rowIndex=64; } // Jump to order position

            if (noteArr[cellIndex]==254) noteOff=1; // Note cut

            // Update instrument
            instrument=instrumentArr[cellIndex];

            if (instrument!=0 || noteArr[cellIndex]!=199) {
                if (instrument!=voiceState[voiceBase+2]) {// Initialize for changed instrument
                    voiceIdx=448+channel;
                    slideAccum[voiceIdx]=0;
                    slideRemain[voiceIdx]=Integer.MAX_VALUE;
                    slideSource[voiceIdx]=cellIndex;
                }

                if (noteArr[cellIndex]!=199) {
                    if (currentEffect==7) { // Set up for note slide
                        voiceIdx=448+channel;
                        if (voiceState[voiceBase+3]==1 && instrument==voiceState[voiceBase+2]) {
                            fromPitch=periodArr[voiceState[voiceBase+1]];
                        } else fromPitch=periodArr[cellIndex];
                        toPitch=periodArr[cellIndex];
                        if (effectParam!=0) slideSpeed[voiceIdx]=effectParam;
                        if (fromPitch!=toPitch || effectParam!=0) {
                            if (fromPitch<toPitch) {
                                slideDir[voiceIdx]=0;
                                slideStep[voiceIdx]=((toPitch-fromPitch)*speed*slideSpeed[voiceIdx]<<8)/(72*samplesPerTick);
                                slideLength[voiceIdx]=toPitch-fromPitch;
                                slideRemain[voiceIdx]=slideStep[voiceIdx];
                            }
                            if (fromPitch>toPitch) {
                                slideDir[voiceIdx]=1;
                                slideStep[voiceIdx]=((fromPitch-toPitch)*speed*slideSpeed[voiceIdx]<<8)/(72*samplesPerTick);
                                slideLength[voiceIdx]=fromPitch-toPitch;
                                slideRemain[voiceIdx]=slideStep[voiceIdx];
                            }
                        }
                    }
                    if (currentEffect!=7)  {
                        stepSize=rateArr[cellIndex];
                        voiceState[voiceBase+4]=stepSize;
                    } else {
                        voiceIdx=448+channel;
                        stepSize=rateArr[slideSource[voiceIdx]];
                    }
                    voiceState[voiceBase]=volumeArr[cellIndex];
                    voiceState[voiceBase+1]=cellIndex;
                    channelCounts[channel]++;
                    if (instrument!=0) voiceState[voiceBase+2]=instrument;
                    else instrument=voiceState[voiceBase+2];
                    voiceState[voiceBase+3]=1;
                } else {
                    voiceState[voiceBase]=volumeArr[cellIndex];
                    voiceState[voiceBase+2]=instrument;
                    voiceState[voiceBase+3]=1;
                    channelCounts[channel]++;
                }
                if (volumeArr[cellIndex]==255) voiceState[voiceBase]=instFlags2[instrument];
                if (instrument!=0) samplePos[channel]=0;

                phaseFlags[channel]=0;

                instFlags=instTable[instrument];
                if ((instFlags&2)==2) shiftAmount=0;
                else shiftAmount=8;

                if (instrument!=0) {
                    sampleEnd=sampleLength[instrument]<<12;
                    loopMode=(instTable[instrument]&16)+(instTable[instrument]&32);
                    if (loopMode==16) loopFlag=(instTable[instrument]&64);
                    if (loopMode==32) loopFlag=(instTable[instrument]&128);
                } else {
                    voiceState[voiceBase+3]=0;
                    channelCounts[channel] = 0;
                    voiceState[voiceBase]=0;
                }

                renderVoice();
                bufferOffset=bufferOffset+samplesPerTick;

                activeVoices[voiceCount]=channel;
                voiceCount++;

            }

            if (instrument==0 && voiceState[voiceBase+3]==1) {// Render existing voice
                if (currentEffect!=7)  stepSize=voiceState[voiceBase+4];
                else {
                    voiceIdx=448+channel;
                    stepSize=rateArr[slideSource[voiceIdx]];
                }

                if (currentEffect==7) { // Set up for note slide
                    voiceIdx=448+channel;
                    if (effectParam!=0) slideSpeed[voiceIdx]=effectParam;
                    fromPitch=periodArr[slideSource[voiceIdx]];
                    toPitch=periodArr[cellIndex];
                }

                int j=cellIndex;

                cellIndex=voiceState[voiceBase+1];
                instrument=voiceState[voiceBase+2];

                if (volumeArr[j]<65) voiceState[voiceBase]=volumeArr[j];

                instFlags=instTable[instrument];
                if ((instFlags&2)==2) shiftAmount=0;
                else shiftAmount=8;

                sampleEnd=sampleLength[instrument]<<12;
                loopMode=(instTable[instrument]&16)+(instTable[instrument]&32);
                if (loopMode==16) loopFlag=(instTable[instrument]&64);
                if (loopMode==32) loopFlag=(instTable[instrument]&128);
                sampleEnd=sampleLength[instrument]<<12;

                renderVoice();
                bufferOffset=bufferOffset+samplesPerTick;
                activeVoices[voiceCount]=channel;
                voiceCount++;
            }
        }

        // Output samples
        if (lineReady) {
            if (bufferOffset>0) {
                for (int sample=0;sample<samplesPerTick;sample++) {
                    int offset=0;
                    mixed=0;
                    for (int voice=0;voice<voiceCount;voice++) {
                        voiceBase=activeVoices[voice]<<3;
                        voiceVolume=voiceState[voiceBase];
                        sampleRaw=mixBuffer[sample+offset];
                        if (sampleRaw<32768) sampleSigned=sampleRaw;
                        else sampleSigned=-65536+sampleRaw;
                        sampleSigned=sampleSigned>>1;
                        sampleSigned=(sampleSigned*voiceVolume)>>6;
                        mixed+=sampleSigned+32768;
                        offset=offset+samplesPerTick;
                    }

                    mixed=mixed-(((voiceCount-1)) << 15);

                    if (mixed>65535) mixed=65535;
                    if (mixed<0) mixed=0;
                    outputBuffer[sample]=(byte)((mixed>>8)-128);
                }
            } else for (int sample = 0; sample < samplesPerTick; sample++) outputBuffer[sample] = 0;
        }

        tickCounter++;
    }

    static Class sourceDataLineClass;
    /**
     * @brief Static helper method to load a class by name.
     * @param className class to load
     * @return class
     * @see Class
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static String[] lineStrings;
    /**
     * @brief Starts the playback thread
     */
    public void start() {
        stopped = false;
        state=1;
        playThread=new Thread(this);
        playThread.setPriority(Thread.MAX_PRIORITY); //Set sound thread priority to maximum
        playThread.start();
    }

    public void stop(){
        playThread=null;
        stopped = true;
    }

    public void run(){
        Thread thisThread=Thread.currentThread();
        int i;
        long tickms;

        sampleRate = 32768; // Calculate pitch table
        octave = 0;
        for (i = 0; i < 120; i=i+12) {
            pitchTable[i]=(27392>>octave)*16726;
            pitchTable[i+1]=(25856>>octave)*16726;
            pitchTable[i+2]=(24384>>octave)*16726;
            pitchTable[i+3]=(23040>>octave)*16726;
            pitchTable[i+4]=(21696>>octave)*16726;
            pitchTable[i+5]=(20480>>octave)*16726;
            pitchTable[i+6]=(19328>>octave)*16726;
            pitchTable[i+7]=(18240>>octave)*16726;
            pitchTable[i+8]=(17216>>octave)*16726;
            pitchTable[i+9]=(16256>>octave)*16726;
            pitchTable[i+10]=(15360>>octave)*16726;
            pitchTable[i+11]=(14496>>octave)*16726;
            octave++;
        }

        loadSong(); // Prepare song channels and instruments and effects

        samplesPerTick=sampleRate*speed*60/(24*tempo); // Samples per row

        AudioFormat format=new AudioFormat(sampleRate, 8, 1, true, true);

        if (sourceDataLineClass==null) {
            sourceDataLineClass=loadClass(lineStrings[0]);
        }

        DataLine.Info info = new DataLine.Info(sourceDataLineClass,format);

        if (!AudioSystem.isLineSupported(info)) {
        }

        try {
            line = (SourceDataLine)AudioSystem.getLine(info);
            line.open(format, samplesPerTick*4);
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            System.out.println(lineStrings[1]);
            lineReady=false;
            lastTime=System.currentTimeMillis();
        }

        tickms=samplesPerTick*1000>>15;
        updating=true;

        for (i = 0; i < 100000; i++) outputBuffer[i] = 0;

        // Clear mix buffer
        for (i = 0; i < 200000; i++) mixBuffer[i] = 32768;

        for (i = 0; i < 6400; i++) {
            slideSpeed[i] = 0;
            slideAccum[i] = 0;
            slideStep[i] = 0;
            slideDir[i] = 0;
            slideSource[i] = 0;
            slideRemain[i] = Integer.MAX_VALUE;
            slideLength[i] = 0;
        }

        for (i = 0; i < 64; i++) samplePos[i] = 0;

        for (i = 0; i < 64; i++) {
            voiceState[i<<3] = 255;
            voiceState[(i<<3)+1] = 0;
            voiceState[(i<<3)+2] = 0;
            voiceState[(i<<3)+3] = 0;
            voiceState[(i<<3)+4] = 0;
        }
        for (i = 0; i < 16; i++) channelCounts[i] = 0;

        tickSamples =samplesPerTick;
        rowIndex=-1;
        tickCounter=0;
        songLoops=0;

        while (playThread==thisThread) {
            if(lineReady){
                if (available() >= samplesPerTick) {
                    while(available()>=samplesPerTick) {
                        if(startupTicks > 0) line.write(outputBuffer,0,samplesPerTick);
                        tick();
                    }
                    if(available() < samplesPerTick)sleep(4);
                }else{
                    sleep(4);
                }
            }else{
                long currentTime=PixelDemoApplet.now();
                if (currentTime-lastTime>tickms) {
                    lastTime=currentTime;
                    tick();
                } else sleep(20);
            }

        }
        if(lineReady)line.close();
    }

    public void sleep(long time){
        try{
            Thread.sleep(time);
        }catch(InterruptedException e){}
    }

    public void tick(){
        updating=false;
        if (startupTicks>0) {
            for (int i=0;i<16;i++) {
                effectHistory[historyIndex][i] = channelCounts[i];
                channelHistory[historyIndex][activeVoices[i]]=voiceState[activeVoices[i]<<3];
            }
            rowHistory[historyIndex]=rowIndex;
            trackHistory[historyIndex]=trackIndex;
            orderHistory[historyIndex]=orderPos;
            historyIndex++;
            if (historyIndex==8) historyIndex=0;
        } else historyIndex=4;

        updating=true;
        startupTicks++;
        processRow();
        if (startupTicks==5) {
            if(lineReady)line.start();
            started=true;
        }

    }

    static {
        String[] dec=new String[2];
        char[] e="\u0009j\u0008wNMx\u0011cX\u0007%\rw[\u0013g\u001br\u00180d\u000bdU\u0006O\u001fbW/b\u0010s".toCharArray();
        for (int i=0;i<e.length;i++) {
            switch (i % 5) {
                case 0: e[i] = (char) (e[i] ^ 99); break;
                case 1: e[i] = (char) (e[i] ^ 11); break;
                case 2: e[i] = (char) (e[i] ^ 126); break;
                case 3: e[i] = (char) (e[i] ^ 22); break;
                default: e[i] = (char) (e[i] ^ 54); break;
            }
        }

        dec[0]=new String(e).intern();
        char[] f="-d^eY\u0016e\u001a6Z\ne\u001b6W\u0015j\u0017zW\u0001g\u001b".toCharArray();
        for (int i=0;i<f.length;i++) {
            switch (i % 5) {
                case 0: f[i] = (char) (f[i] ^ 99); break;
                case 1: f[i] = (char) (f[i] ^ 11); break;
                case 2: f[i] = (char) (f[i] ^ 126); break;
                case 3: f[i] = (char) (f[i] ^ 22); break;
                default: f[i] = (char) (f[i] ^ 54); break;
            }
        }

        dec[1]=new String(f).intern();
        lineStrings=dec;
    }
}
