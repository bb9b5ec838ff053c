import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPlayerTest {   //Run under stubs/sound-device: the song needs a sound line that plays in real time

    @Test
    public void songHasOnePatternPerPartWithNotesOnTwoChannels(){
        SoundPlayer p=new SoundPlayer("/song.it");
        p.loadSong();
        assertEquals(6,p.songLength);  //5 orders, one per part, then 255
        assertEquals(255,p.orderTable[5]);
        for(int o=0;o<5;o++){
            int t=p.orderTable[o],channels=0;
            assertTrue(t<p.trackCount);
            assertEquals(64,p.trackRows[t]);
            for(int c=0;c<8;c++){
                boolean notes=false;
                for(int r=0;r<64;r++){
                    int cell=c+(r<<3)+t*512,note=p.noteArr[cell];
                    assertTrue(note<120 || note==254 || note==199);
                    assertTrue(p.instrumentArr[cell]<=p.sampleTableCount);
                    if(note<120)notes=true;
                }
                if(notes)channels++;
            }
            assertTrue("pattern "+t+" plays on "+channels+" channels",channels>=2);
        }
        for(int s=1;s<=p.sampleTableCount;s++){  //8-bit samples held in the file
            assertEquals(1,p.instTable[s]&3);
            assertTrue(p.waveOffset[s]+p.sampleLength[s]<p.dataLength);
        }
    }

    @Test
    public void readsEachPatternsOwnRowCount(){
        SoundPlayer p=new SoundPlayer("/song.it");
        java.util.Arrays.fill(p.songData,0);
        p.songData[32]=2;p.songData[38]=2;  //Two orders and two patterns, no instruments or samples
        p.songData[193]=255;
        p.songData[194]=200;  //The patterns from offset 200, each after an 8-byte header
        p.songData[202]=2;  //Pattern 0: two empty rows
        p.songData[212]=1;  //Pattern 1: one row, note 60 on channel 1
        p.songData[218]=0x81;p.songData[219]=1;p.songData[220]=60;
        p.loadSong();
        assertEquals(2,p.trackRows[0]);
        assertEquals(1,p.trackRows[1]);
        assertEquals(60,p.noteArr[512]);
    }

    @Test
    public void playsSongOnTheLineInRealTime() throws InterruptedException{
        SoundPlayer p=new SoundPlayer("/song.it");
        p.start();
        for(int i=0;i<100 && !p.started;i++)Thread.sleep(50);
        assertTrue("sound line started",p.started && p.lineReady);
        for(int i=0;i<500 && p.getRow()==0;i++)Thread.sleep(10);  //The line takes a while to start draining
        assertTrue("row moved",p.getRow()>0);

        long t0=System.nanoTime();
        int row=p.getRow(),rows=0,loudest=0;
        while(System.nanoTime()-t0<2000000000L){  //Count rows as they pass: a line that swallows the song wraps them many times
            Thread.sleep(10);
            int r=p.getRow();
            rows+=(r-row+64)%64;
            row=r;
            for(int i=0;i<p.samplesPerTick;i++)loudest=Math.max(loudest,Math.abs(p.outputBuffer[i]));
        }
        double seconds=(System.nanoTime()-t0)/1e9;
        p.stop();
        assertTrue(p.isStopped());

        double rowSeconds=p.songData[50]*2.5/p.songData[51];  //Speed ticks of 2.5/BPM seconds
        assertEquals(seconds/rowSeconds,rows,3);
        assertTrue("loudest sample "+loudest,loudest>16);
    }

    @Test
    public void fallsBackToTheTimerWithoutAMatchingLine() throws InterruptedException{
        SoundPlayer.sourceDataLineClass=String.class;  //No sound line is of this class
        SoundPlayer p=new SoundPlayer("/song.it");
        try{
            p.start();
            for(int i=0;i<100 && !p.started;i++)Thread.sleep(50);
            assertTrue("started without a line",p.started && !p.lineReady);
        }finally{
            p.stop();
            SoundPlayer.sourceDataLineClass=null;
        }
    }

    @Test
    public void mixOfThreeLoudVoicesAtTheirLowestStaysAtTheBottom(){
        SoundPlayer p=new SoundPlayer("/song.it");
        p.samplesPerTick=8;
        p.rowIndex=-1;
        p.trackRows[0]=64;  //Row 0 of pattern 0, every cell empty
        for(int c=0;c<8;c++){p.noteArr[c]=199;p.volumeArr[c]=255;}
        p.waveOffset[1]=29000;  //Instrument 1: an 8-bit sample at its lowest value
        p.songData[29000]=128;
        p.sampleLength[1]=100;
        for(int c=0;c<3;c++){p.voiceState[c<<3]=64;p.voiceState[(c<<3)+2]=1;p.voiceState[(c<<3)+3]=1;}  //Three voices play it at full volume
        p.processRow();
        assertEquals(3,p.voiceCount);
        assertEquals(-128,p.outputBuffer[0]);
    }
}
