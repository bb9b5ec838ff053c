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
            assertTrue(p.waveOffset[s]+p.sustainLevel[s]<p.dataLength);
        }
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

        double rowSeconds=p.songData[50]*2.5/p.songData[51];  //Speed ticks of 2.5/BPM seconds
        assertEquals(seconds/rowSeconds,rows,3);
        assertTrue("loudest sample "+loudest,loudest>16);
    }
}
