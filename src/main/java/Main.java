/*
 * Sets up every part of the demo once in prepare, and tick draws one frame of whichever part
 * matches the song's current order. prepare builds the noise textures, the height map, the sprite
 * layers, the ray-traced scene and the spline surfaces, then starts the song and the clock. tick
 * reads the order and the row from the player and uses the fields that prepare filled, so prepare
 * must run before the first tick. stop halts the song as well as the applet.
 */
import java.applet.Applet;
import java.util.Random;

public class Main extends PixelDemoApplet {   //The demo: one part per order of the song
    SoundPlayer player;
    NoiseField noise=new NoiseField(32,32,32,0,7);
    long startTime;
    int frame;

    //Landscape
    VoxelTerrain terrain;
    PixelBuffer sky;
    //Rotozoom and tunnel
    PixelBuffer roto,trail,feedback;
    //Sprites
    PixelBuffer sprites,backdrop;
    //Ray-traced scene and spline surfaces
    SoftwareRenderer renderer;
    Sphere[] spheres=new Sphere[3];

    public Main(Applet loader){
    }

    public static void main(String[] args){   //Application mode: Loader makes its own frame
        Loader l=new Loader();
        l.init();
        l.start();
    }

    PixelBuffer noiseTexture(int w,int h,int scale,int r,int g,int b){   //Turbulence in one hue, wrapping at the edges
        PixelBuffer t=new PixelBuffer(w,h);
        for(int y=0;y<h;y++)for(int x=0;x<w;x++){
            // The third argument comes from r, so two textures with different red values use
            // different noise samples even at the same x and y.
            int v=128+noise.turbulence(x*scale,y*scale,r*64,6);
            v=Math.max(0,Math.min(255,v));
            // Each channel is v times the hue over 256: with v=255 and r=255, red is 65025>>8=254.
            t.pixels[y*w+x]=opaqueAlpha|(v*r>>8<<16)|(v*g>>8<<8)|(v*b>>8);
        }
        return t;
    }

    public void prepare(){
        byte[] heights=new byte[512*512];   //Height map, 16 units a cell so it wraps at 512
        // (i&511) is the column and (i>>9) is the row, each spaced 16 apart; the value is clamped
        // to -127..127 before the byte cast.
        for(int i=0;i<heights.length;i++)heights[i]=(byte)Math.max(-127,Math.min(127,noise.turbulence((i&511)<<4,(i>>9)<<4,0,4)));
        PixelBuffer ground=noiseTexture(1024,1024,8,200,255,120);
        ground.widthShift=10;   //log2 of its width: VoxelTerrain shifts rows by it
        sky=new PixelBuffer(width,height);
        // (i>>9) is the row for a 512-wide screen; with height 384, row 192 gives green 80 and
        // blue 205, and row 383 gives green 159 and blue 156.
        for(int i=0;i<sky.pixelCount;i++)sky.pixels[i]=opaqueAlpha|((i>>9)*160/height<<8)|(255-(i>>9)*100/height);
        terrain=new VoxelTerrain(heights,ground,sky);

        roto=noiseTexture(256,256,32,255,150,60);
        trail=new PixelBuffer(width,height);
        feedback=new PixelBuffer(256,256);

        backdrop=noiseTexture(width,height,16,60,40,120);
        int layers=8,size=48;
        sprites=new PixelBuffer(size,size*layers);   //The layers' sprites back to back
        sprites.configure(width,height,size,size,layers,16);
        for(int l=0;l<layers;l++){
            for(int i=0;i<size*size;i++){
                // The disc's radius shrinks by one per layer: 24 for layer 0, 17 for layer 7.
                int dx=i%size-size/2,dy=i/size-size/2,d=dx*dx+dy*dy,r=size/2-l;
                if(d<r*r){
                    // Coverage is 100 at the centre, 50 where d is half of r*r, and 0 near the
                    // rim.
                    sprites.coverage[l*size*size+i]=(byte)(100-100*d/(r*r));
                    sprites.pixels[l*size*size+i]=opaqueAlpha|(255-l*20<<16)|(80+l*20<<8)|(60+l*24);
                }
            }
            for(int k=0;k<16;k++){   //Screen paths with depth 256 to 512
                double a=2*Math.PI*k/16;
                sprites.waves[l].points[k].set(256+200*Math.cos(a+l),192+120*Math.sin(2*a+l),384+128*Math.sin(3*a));
            }
            // Layers 0, 3 and 6 get 1000 and layer 7 gets 100; tick only animates layers below
            // 100, so layers 1, 2, 4 and 5 move and the others stay fixed.
            sprites.scales[l]=l%3==0?1000.0:0.0;
        }
        sprites.scales[layers-1]=100.0;
        sprites.computeExtents();

        renderer=new SoftwareRenderer(pixelBuffer,roto,Math.PI/3);
        SceneRenderer scene=renderer.scene;
        // Room for four primitives: the plane and the three spheres.
        scene.allocate(4);
        Plane floor=new Plane(0,120,noiseTexture(256,256,32,120,255,200));
        floor.casts=false;
        scene.addPrimitive(floor);
        for(int i=0;i<3;i++){
            spheres[i]=new Sphere(i+1,new Vec3(),60,noiseTexture(256,256,64,255-i*80,120+i*60,80+i*70));
            spheres[i].alpha=200;
            scene.addPrimitive(spheres[i]);
        }

        SurfaceBuilder builder=renderer.builder;
        int first=-1;
        for(int i=0;i<3;i++){   //A tube lofted through three square sections
            double s=60+20*i;
            // Sizes are 60, 80 and 100; z steps -120, 0, 120, and only the middle section is moved
            // to y=-60.
            int p=builder.addPatch(new Vec3(s,0,0),new Vec3(0,s,0),new Vec3(0,i==1?-60:0,i*120-120),new Vec3(0,0,1),new Vec3(0,0,0));
            if(first<0)first=p;
        }
        BezierCurve tube=builder.getCurve(builder.addLoftedSurface(first,2,new Vec3(),1,0));
        tube.texture=roto;
        tube.deformer=renderer.spiral;
        // The fixed seed gives the same jitter on every run.
        BezierCurve jitter=builder.getCurve(builder.addJitteredSurface(4,new Vec3(),1,new Random(3),new Vec3(10,30,60)));
        jitter.envMapped=true;
        jitter.texture=ground;
        renderer.flushBuffers();

        player=new SoundPlayer("/song.it");
        player.start();
        startTime=now();
    }

    public void tick(){
        double time=now()-startTime;
        frame++;
        switch(player.getOrder()){
            case 0:   //Landscape under the sky
                pixelBuffer.copyFrom(sky);
                terrain.render(pixelBuffer,frame,frame-1);
                break;
            case 1:   //Rotozoom, then tunnel and feedback distortion
                // The mode changes every 16 rows: rows 0-15 give 0, 16-31 give 1, 32-47 give 2,
                // and 48-63 give 0 again.
                int mode=(player.getRow()>>4)%3;
                pixelBuffer.angle=time*0.0004;
                pixelBuffer.centerX=64*Math.sin(time*0.0003);
                pixelBuffer.centerY=time*0.02;
                pixelBuffer.rotateTexture(mode==2?feedback:roto,mode,20000.0);
                pixelBuffer.blend(pixelBuffer,trail);
                PixelBuffer.blurInto(pixelBuffer,trail,2);
                // Copied after the blur, so the next frame's mode 2 samples this frame's result.
                feedback.copyFrom(trail);
                break;
            case 2:   //Sprite layers along their paths
                pixelBuffer.copyFrom(backdrop);
                // The result stays below 1, so animated layers keep passing the below-100 test on
                // every frame.
                for(int l=0;l<sprites.layerCount;l++)if(sprites.scales[l]<100.0)sprites.scales[l]=(time*0.00005+l*0.125)%1.0;
                sprites.clearAccumulator();
                sprites.renderSprites(pixelBuffer,time,0.004);
                break;
            case 3:   //Spheres over a plane, with shadows and the light's glow
                // Sphere centres sit 150 from the axis, 2.1 radians apart; y runs from 60, where a
                // radius-60 sphere touches the plane at 120, to 10.
                for(int i=0;i<3;i++)spheres[i].center.set(150*Math.cos(time*0.001+i*2.1),60-50*Math.abs(Math.sin(time*0.003+i)),150*Math.sin(time*0.001+i*2.1));
                // The eye circles at radius 450 and height -120, looking at (0,40,0).
                renderer.origin.set(450*Math.sin(time*0.0002),-120,-450*Math.cos(time*0.0002));
                renderer.target.set(0,40,0);
                renderer.upVector.set(0,-100,0);   //update turns it toward the last view; start each frame level
                renderer.update(frame,time);
                renderer.resetDepth();
                renderer.scene.fillCoarseGrid();
                pixelBuffer.fill(opaqueAlpha|0x101830);
                renderer.draw(frame,160);
                renderer.scene.computeShadows(pixelBuffer,frame,0.0001,3,2,1);
                break;
            // Every order above 3 lands here.
            default:   //Spline surfaces as the camera circles them
                renderer.origin.set(320*Math.sin(time*0.0005),-80*Math.sin(time*0.0003),-320*Math.cos(time*0.0005));
                renderer.target.set(0,0,0);
                renderer.upVector.set(0,-100,0);
                renderer.update(frame,time);
                renderer.resetDepth();
                pixelBuffer.clear();
                renderer.rasterize();
        }
        present();
    }

    public void stop(){
        super.stop();
        player.stop();
    }
}
