/*
 * Runs a per-device test sequence on up to four serial slots, indexed by pos, driven by the
 * command name of each parsed frame. "syn" resets the slot and sends a connect command; "nak"
 * requests module info, first polling until every key of the key box is reported when keyCount is
 * above zero; "info" data is stored, and a server lookup returns an MSISDN that is written to the
 * device. The "set" reply triggers a query, whose "query" reply is merged and uploaded, ending the
 * run through statusCallback. Per-slot state sits in parallel arrays indexed by pos, and delayed
 * tasks run on the main looper.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.AcumaConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.AcumaParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.AcumaSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SerialDexDelegateImpl extends AbsSerialDexDelegate {


    /**
     * Pressed flags per slot and key, allocated in init as SERIAL_COUNT rows of keyCount entries,
     * so init has to run before parse and the key checks; with keyCount 0 each row is empty.
     */
    private boolean[][] keys;

    /**
     * Device fields gathered per slot; info and query data are merged in, and the whole map is the
     * body of the dtuResultUp2 upload. There are four entries, matching SERIAL_COUNT, so pos must
     * be 0 to 3 or the array access throws ArrayIndexOutOfBoundsException.
     */
    private HashMap<String,String>[] datasMap=new HashMap[]{new HashMap(),new HashMap(),new HashMap(),new HashMap()};

    /**
     * 第一次失败后需要重试
     */
    private boolean[] hasRetrys=new boolean[]{false,false,false,false};

    /**
     * One main-looper Handler per slot carries both the key polling and the IMEI retry, which lets
     * "syn" cancel both for a single slot with removeCallbacksAndMessages(null).
     */
    private final Handler[] handlers=new Handler[]{new Handler(Looper.getMainLooper()),new Handler(Looper.getMainLooper()),
            new Handler(Looper.getMainLooper()),new Handler(Looper.getMainLooper())};

    /**
     * One reusable poll task per slot; because the same instance is posted each time, it can
     * repost itself from run and is removed with the rest of the handler's callbacks.
     */
    private final KeyCheckTask[] keyTasks=new KeyCheckTask[]{new KeyCheckTask(0),new KeyCheckTask(1),new KeyCheckTask(2),new KeyCheckTask(3)};

    /**
     * Number of key checks done in the current polling round per slot; set back to zero by "syn"
     * and whenever a round ends.
     */
    final private int[] currentIndexes=new int[]{0,0,0,0};

    /**
     * Upper bound of checks per polling round; with the one-second repost this gives about 30
     * seconds to press all keys.
     */
    final private int ALLCOUNT=30;

    /**
     * Number of keys expected on the key box, read from KEY_COUNT; 0 skips the key check entirely.
     */
    private int keyCount=0;

    @Override
    public IParser provideParser() {
        return new AcumaParser();
    }

    @Override
    public ISendable provideSender() {
        return new AcumaSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("acuma init");
        super.init(params);
        // A missing KEY_COUNT falls back to 4, while a non-numeric value makes parseInt throw
        // NumberFormatException.
        String s_keyCount=params.get("KEY_COUNT");
        if (s_keyCount==null) s_keyCount="4";
        keyCount=Integer.parseInt(s_keyCount);
        // A fresh array here drops any flags left from an earlier init.
        keys=new boolean[AcumaConst.SERIAL_COUNT][keyCount];
    }


    /**
     * Clears the first keyCount flags of the slot, which is the whole row since each row has
     * keyCount entries.
     */
    private void resetKeys(int pos){
        for (int i = 0; i< keyCount; i++) {
            keys[pos][i]=false;
        }
    }

    /**
     * Returns true only when every flag in the row is set, stopping at the first unset one; an
     * empty row (keyCount 0) yields true.
     */
    private boolean allKeysPressed(int pos){
        boolean result=true;

        for (int i = 0; i < keys[pos].length; i++) {
            if (!keys[pos][i]){
                result=false;
                break;
            }

        }

        return result;

    }

    @Override
    protected void parse(SerialData data, int pos,SerialConnectionManager scm,ISendable sender) {
        Logger.d(data);
        //发送delegate 选择 AcumaSender 进行发送
        AcumaSender acumaSender=(AcumaSender) sender;

        // Frames that are not CommonData are ignored; getCmd() must be non-null, since each branch
        // below calls equals on it.
        if (data instanceof CommonData){
            final CommonData<HashMap<String,String>> commonData=(CommonData<HashMap<String,String>>)data;
            if (commonData.getCmd().equals("syn")){
                //编号置0
                currentIndexes[pos]=0;
                resetKeys(pos);
                // Cancels any pending key poll or IMEI retry for this slot so a restarted session
                // does not act on old timers.
                handlers[pos].removeCallbacksAndMessages(null);
                hasRetrys[pos]=false;
                datasMap[pos].clear();
                // Done before sendConnectCmd builds the connect frame sent below.
                acumaSender.resetMsgId();

                if (statusCallback!=null){
                    statusCallback.start(pos);
                }

                scm.send(acumaSender.sendConnectCmd());

            }

            if (commonData.getCmd().equals("nak")){
                //回调连接success
                if (uiValueCallback!=null){
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("串口通信正常",1),""),pos);
                }
                //没有按键盒子直接发数据
                if (keyCount==0){
                    // With no key box the info request goes out at once; otherwise the first key
                    // check runs one second later and repeats from KeyCheckTask.run.
                    managers[pos].send(((AcumaSender)senders[pos]).sendGetInfoCmd());
                }else {
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取按键信息,请依次按下按键",2),""),pos);
                    }
                    // The poll reads the flags that "report" frames set while the user presses
                    // keys.
                    handlers[pos].postDelayed(keyTasks[pos],1000);

                }
            }

            if (commonData.getCmd().equals("info")){
                //没有IMEI 重试一次
                if (TextUtils.isEmpty(commonData.getParams().get("Gsm_Imei"))){

                    // On the first empty IMEI, one resend of the info request is scheduled five
                    // seconds later, and the method returns without storing this frame. hasRetrys
                    // is set inside the task, so an empty reply after it reports failure and
                    // carries on with the empty data.
                    if (!hasRetrys[pos]){
                        //回调
                        handlers[pos].postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (uiValueCallback!=null){
                                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("Imei号为空，尝试再次获取信息",2),""),pos);
                                }
                                //5s 后 重试
                                managers[pos].send(((AcumaSender)senders[pos]).sendGetInfoCmd());
                                hasRetrys[pos]=true;
                            }
                        },5000);
                        return;
                    }else {
                        if (uiValueCallback!=null){
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("再次尝试失败",0),""),pos);
                        }
                    }
                }

                // Merges the frame into datasMap[pos] after showing each field, so the MAC and
                // VERSION copies below see the new values.
                parseDataAndDelieveUiValue(commonData.getParams(),pos);

                //添加mac 和version
                if (datasMap[pos].get("Gsm_Imei")!=null){
                    datasMap[pos].put("MAC",datasMap[pos].get("Gsm_Imei"));
                }

                if (datasMap[pos].get("Mcu_VER")!=null){
                    datasMap[pos].put("VERSION",datasMap[pos].get("Mcu_VER"));
                }

                if (uiValueCallback!=null){
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器sim卡信息",2),""),pos);
                }

                //与服务器通信获取sim卡信息
                if (netCallback!=null){

                    HashMap<String, String> maps = new HashMap<>();
                    // A null IMEI or IMSI is sent as an empty string, while taskId is passed
                    // exactly as found in params, which may be null.
                    maps.put("imei", datasMap[pos].get("Gsm_Imei") ==null?"":datasMap[pos].get("Gsm_Imei"));
                    maps.put("taskId",params.get("TASK_ID"));
                    maps.put("imsi",datasMap[pos].get("Gsm_Imsi") ==null?"": datasMap[pos].get("Gsm_Imsi"));
                    netCallback.net("simcardGetInfo2",
                            maps, pos, new ISerialDexNetListener() {
                                @Override
                                public void netSuccess(Object obj, Integer pos2) {

                                    if (uiValueCallback!=null){
                                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器sim卡信息成功",1),""),pos2);
                                    }

                                    // The returned MSISDN is written to the device through the scm
                                    // and sender captured from this parse call; the device's "set"
                                    // reply then continues the sequence.
                                    SimcardInfo simcardInfo=(SimcardInfo)obj;
                                    //发送
                                    scm.send(acumaSender.sendSetMsisdnCmd(simcardInfo.getMsisdn()));
                                    if (uiValueCallback!=null){
                                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始下发MSISDN:"+simcardInfo.getMsisdn(),1),""),pos2);
                                    }

                                }

                                @Override
                                public void netError(Throwable throwable, Integer pos2) {
                                    if (uiValueCallback!=null){
                                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器sim卡信息失败",0),""),pos2);
                                    }
                                }
                            });


                }
            }

            // Key numbers are 1-based: with keyCount 4, keyValue 3 sets keys[pos][2], while values
            // above keyCount are dropped.
            if (commonData.getCmd().equals("report")){
                //记录已按下的按键
                if (commonData.getKeyValue()!=null&&commonData.getKeyValue()-1<keys[pos].length)
                keys[pos][commonData.getKeyValue()-1]=true;
            }

            if (commonData.getCmd().equals("query")){
                //开始上报，展示信息
                parseDataAndDelieveUiValue(commonData.getParams(),pos);
                if (uiValueCallback!=null){
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始上报服务器",2),""),pos);
                }

                //加入任务ID
                datasMap[pos].put("TASK_ID",params.get("TASK_ID"));
                // The live datasMap[pos] is the request body, holding every field merged since
                // "syn" plus TASK_ID.
                netCallback.net("dtuResultUp2",datasMap[pos],pos, new ISerialDexNetListener() {
                    @Override
                    public void netSuccess(Object obj, Integer pos2) {
                        // A true result ends the run as passed. Otherwise the names of failed
                        // check items are joined, each followed by two spaces, so failing items X
                        // and Y give "X  Y  ", and the run ends as failed.
                        DtuResult dtuResult=(DtuResult)obj;
                        if (dtuResult.getResult()){
                            //上报成功
                            if (uiValueCallback!=null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报成功",1),""),pos2);
                            }

                            if (statusCallback!=null){
                                statusCallback.end(true,pos2);
                            }
                        }else {
                            //失败原因和未获取的信息
                            StringBuilder stringBuilder=new StringBuilder();

                            for (CheckList checkList: dtuResult.getCheckList()) {
                                if (!checkList.getCheckResult()){
                                    stringBuilder.append(checkList.getName()).append("  ");
                                }
                            }

                            //上报失败
                            if (uiValueCallback!=null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败",1),""),pos2);
                            }

                            //上报失败
                            if (uiValueCallback!=null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("失败原因:"+stringBuilder.toString(),1),""),pos2);
                            }

                            if (statusCallback!=null){
                                statusCallback.end(false,pos2);
                            }
                        }

                    }
                    @Override
                    public void netError(Throwable throwable,Integer pos2) {

                        // An UnknownHostException gets a fixed network message, and any other
                        // error shows its own message; both end the run as failed.
                        if (throwable instanceof UnknownHostException){
                            if (uiValueCallback!=null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败,网络连接故障",2),""),pos2);
                            }
                        }else {
                            //上报失败
                            if (uiValueCallback!=null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败 "+throwable.getMessage(),2),""),pos2);
                            }
                        }

                        if (statusCallback!=null){
                            statusCallback.end(false,pos2);
                        }

                    }
                });
            }

            if (commonData.getCmd().equals("set")){

                // The device's answer to the MSISDN write is followed by a query, whose reply
                // comes back as a "query" frame.
                scm.send(acumaSender.sendQueryCmd());

            }


        }


    }

    @Override
    public void manualResult(Pair<String, String> value, Integer pos) {

    }

    //匹配字段 展示 组装map
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int pos){
        // Shows each field as label:value, using params to rename a key that has an entry there;
        // with params mapping "Mcu_VER" to "Firmware", Mcu_VER=1.2 shows "Firmware:1.2", while
        // keys without an entry show as key:value.
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
                if (params.get(entry.getKey())!=null){
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(entry.getKey())+":"+entry.getValue(),1),""),pos);
                    }
                }else {
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(entry.getKey()+":"+entry.getValue(),1),""),pos);
                    }
                }
        }
        // Later frames overwrite earlier values for the same key.
        datasMap[pos].putAll(mapData);
    }


    /**
     * Polls one slot's key flags once a second for at most ALLCOUNT checks; a pass sends the info
     * request, and a timeout reports failure and stops polling until the next "nak".
     */
    public class KeyCheckTask implements Runnable{

        final private int pos;

        public KeyCheckTask(int pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            // The counter rises before the check, so the 30th run is the last, and at that run a
            // pass still sends the info request.
            currentIndexes[pos]++;

            boolean checkResult= allKeysPressed(pos);

            if (currentIndexes[pos]==ALLCOUNT){

                if (checkResult){
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过",1),""),pos);
                    }

                    //开始发送
                     managers[pos].send(((AcumaSender)senders[pos]).sendGetInfoCmd());
                    //回调
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息",2),""),pos);
                    }
                }else {
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验失败",0),""),pos);
                    }
                }
                //校验的 时候还是要进行清零操作的
                currentIndexes[pos]=0;
            }else {
                // Before the limit, a pass sends the info request and resets the counter, and a
                // miss reposts this task one second later.
                if (checkResult){
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过",1),""),pos);
                    }

                    //开始发送
                    managers[pos].send(((AcumaSender)senders[pos]).sendGetInfoCmd());
                    //回调
                    if (uiValueCallback!=null){
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息",2),""),pos);
                    }
                    //通过校验的 时候还是要进行清零操作的
                    currentIndexes[pos]=0;
                }else {
                    //还没成功时继续
                    handlers[pos].postDelayed(this,1000);
                }
            }


        }
    }

}
