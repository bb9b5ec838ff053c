import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

public class Loader extends Applet {   //Load applet in applet mode
    Container con;  
    Frame f;
    Window w;
    int w_w,w_h;  //Window dimensions
    Applet m;  //Main Applet

    public void init(){
        con=this;

        //Get a parent frame for window
        while (true) {
            try{con=con.getParent();}
            catch(NullPointerException e){
                //If no parent frame is found, create one
                con=new Frame();
                con.setBounds(0,0,0,0);
                con.setVisible(true);
                break;
            }
            if(con instanceof Frame)break;
        }
        f=(Frame)con;

        //Create fullscreen window with size of screen
        w=new Window(f);
        w_w=w.getToolkit().getScreenSize().width;
        w_h=w.getToolkit().getScreenSize().height;
        w.setLocation(0,0);
        w.setSize(w_w,w_h);
        w.setBackground(Color.black);

        //Add the main applet to the window
        m=new Main(this);
        m.setSize(PixelDemoApplet.width,PixelDemoApplet.height);
        w.setVisible(true);

        //Add m to the middle of the window
        w.setLayout(null);
        w.add(m);

        //Intialize main applet and adjust position
        m.init();
        m.setBounds(w_w/2-PixelDemoApplet.width/2,w_h/2-PixelDemoApplet.height/2,PixelDemoApplet.width,PixelDemoApplet.height);
    }

    public void start(){
        //Show window in fullscreen, focus it and start main applet
        w.setVisible(true);
        w.toFront();
        w.requestFocus();
        m.setBounds(w_w/2-PixelDemoApplet.width/2,w_h/2-PixelDemoApplet.height/2,PixelDemoApplet.width,PixelDemoApplet.height);
        m.start();
    }

    public void stop(){
        //Stop main applet and hide window
        m.stop();
        w.setVisible(false);
    }

    public void destroy(){
        m.destroy();
        w.dispose();
        if(!f.isAncestorOf(this))f.dispose();  //Only the frame init made
    }
}
