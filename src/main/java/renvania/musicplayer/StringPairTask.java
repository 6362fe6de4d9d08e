/*
 * A Runnable holding two strings whose run does nothing; any work must come from a subclass
 * overriding run.
 */
package renvania.musicplayer;

class StringPairTask implements Runnable{

    String first;
    String second;
    public StringPairTask(String first,String second){
        this.first=first;
        this.second=second;
    }
    @Override
    public void run() {

    }
}
