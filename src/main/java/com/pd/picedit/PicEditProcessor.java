/*
 * Runs a list of edit units in sequence on a new background thread and reports the outcome to a
 * ProcessListener through a handler. When init is asked to build history, applied units are
 * recorded in an undo list and undone units in a redo list. Undo pops the newest unit and replays
 * all remaining units on the original bitmap; redo applies the next undone unit to the bitmap it
 * is given. undoingList and processingUnit hold the step in progress, so a failed undo or redo can
 * be put back. init must be called before any processing, because it sets the listener and creates
 * the handler.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.pd.module.WeakHandler;

import java.util.ArrayList;
import java.util.List;

public class PicEditProcessor
{

    /**
     * FAIL is 10002; the handler tells the two outcomes apart by these message codes.
     */
    private final static int SUCCESS = 10001;
    private final static int FAIL = SUCCESS + 1;

    private ProcessListener listener;
    private Handler handler;

    private enum ProcessType
    {
        NORMAL,
        UNDO,
        REDO
    }

    /**
     * redoList works as a stack with its top at index 0, and undoList as a stack with its top at
     * the end. Both stay null when init is told not to build history; the push, pop and clear
     * methods then do nothing, and the size getters return 0.
     */
    private List<PicEditUnit> redoList;
    private List<PicEditUnit> undoList;

    /**
     * undoingList holds the units being replayed by an undo, so restoreUndo can put them back if
     * the replay fails. processingUnit is the unit popped by the current undo or redo.
     */
    private List<PicEditUnit> undoingList;
    private PicEditUnit processingUnit;

    public static PicEditProcessor newInstance()
    {
        return new PicEditProcessor();
    }

    private PicEditProcessor()
    {
    }

    /**
     * 初始化
     * @param listener 处理监听
     * @param buildUndoList 是否构建撤销历史列表
     */
    public PicEditProcessor init(ProcessListener listener, boolean buildUndoList)
    {
        this.listener = listener;
        this.handler = new ProcessorHandler(this, listener);

        if (buildUndoList)
        {
            undoList = new ArrayList<>();
            redoList = new ArrayList<>();
        }

        return this;
    }

    /**
     * 执行
     * @param bmp 原图
     * @param process 处理过程列表
     */
    private void doProcess(final Bitmap bmp, final List<PicEditUnit> process, final ProcessType processType)
    {
        // onStartProcess runs on the calling thread before the worker starts. A null list calls
        // doNothing instead, and no thread is started.
        if (listener != null)
        {
            listener.onStartProcess();
        }

        if (process != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each unit gets the previous unit's output: with units A and B, A's result
                    // goes to B, and B's result is reported. An empty list reports the input
                    // bitmap itself.
                    Bitmap result = bmp;
                    for (PicEditUnit unit : process)
                    {
                        // A null going into a unit, or coming from the last unit, counts as
                        // failure.
                        if (result == null)
                        {
                            restoreStateIfNeed();
                            handler.sendEmptyMessage(FAIL);
                            return;
                        }
                        result = unit.execute(result);
                    }
                    if (result == null)
                    {
                        restoreStateIfNeed();
                        handler.sendEmptyMessage(FAIL);
                        return;
                    }

                    // History is updated on the worker thread before the success message is
                    // posted, so the list sizes are already current when onSuccess runs.
                    processList();
                    handler.sendMessage(handler.obtainMessage(SUCCESS, result));
                }

                private void restoreStateIfNeed()
                {
                    if (processType == ProcessType.REDO)
                    {
                        restoreRedo();
                    } else if (processType == ProcessType.UNDO)
                    {
                        restoreUndo();
                    }
                }

                private void processList()
                {
                    // After an undo, undoList was replaced by an empty list, so this puts the
                    // replayed units back. After a redo, it appends the redone unit.
                    if (undoList != null)
                        for (PicEditUnit unit : process)
                        {
                            pushUndo(unit);
                        }

                    // Example with undo list [A, B]: undo pops B and replays A on the original. On
                    // success, undo becomes [A] and redo becomes [B]. A normal step empties the
                    // redo list.
                    if (processType == ProcessType.UNDO)
                    {
                        pushRedo(processingUnit);
                        processingUnit = null;
                        undoingList = null;
                    } else if (processType == ProcessType.REDO)
                    {
                        processingUnit = null;
                    } else
                    {
                        clearRedo();
                    }
                }
            }).start();
        } else
        {
            if (listener != null)
            {
                listener.doNothing();
            }
        }
    }

    /**
     * 根据一步处理动作变化
     */
    public void doProcess(Bitmap bmp, PicEditUnit process)
    {
        doProcess(bmp, process, ProcessType.NORMAL);
    }

    /**
     * 执行操作
     * @param bmp 原图
     * @param process 一步处理步骤
     */
    private void doProcess(Bitmap bmp, PicEditUnit process, ProcessType processType)
    {
        // A null unit returns without any listener callback, unlike a null list, which triggers
        // doNothing.
        if (process == null)
        {
            return;
        }
        List<PicEditUnit> list = new ArrayList<>();
        list.add(process);
        doProcess(bmp, list, processType);
    }

    /**
     * 撤销列表右侧添加操作
     */
    private void pushUndo(PicEditUnit process)
    {
        if (undoList != null)
            undoList.add(process);
    }

    /**
     * 撤销列表右侧删除操作
     */
    private PicEditUnit popUndo()
    {
        if (undoList != null && undoList.size() > 0)
        {
            int index = undoList.size() - 1;
            PicEditUnit unit = undoList.remove(index);
            return unit;
        }
        return null;
    }

    private void pushRedo(PicEditUnit process)
    {
        if (redoList != null)
            redoList.add(0, process);
    }

    /**
     * 重做列表头部删除操作
     */
    private PicEditUnit popRedo()
    {
        if (redoList != null && redoList.size() > 0)
        {
            return redoList.remove(0);
        }

        return null;
    }

    /**
     * 撤销：从原图按照撤销列表重新处理
     */
    public void undo(Bitmap origin)
    {
        // Does nothing when there is no history or it is empty. undoList is swapped for a fresh
        // list before the replay, so processList can rebuild it from the replayed units.
        PicEditUnit unit = popUndo();
        if (unit != null)
        {
            processingUnit = unit;
            undoingList = undoList;
            undoList = new ArrayList<>();
            doProcess(origin, undoingList, ProcessType.UNDO);
        }
    }

    /**
     * 重做：对传入的图片执行重做列表中的下一步
     */
    public void redo(Bitmap origin)
    {
        // Only the single popped unit runs, on the bitmap passed in; nothing is replayed from the
        // original.
        PicEditUnit unit = popRedo();
        if (unit != null)
        {
            processingUnit = unit;
            doProcess(origin, unit, ProcessType.REDO);
        }
    }

    /**
     * 添加一个已执行的处理过程到撤销列表中
     */
    public void addUnit(PicEditUnit process)
    {
        // Records a unit that was applied outside this processor and, like a normal step, empties
        // the redo list.
        pushUndo(process);
        clearRedo();
    }

    /**
     * 撤销失败恢复撤销列表
     */
    public void restoreUndo()
    {
        // Example: a failed undo with undoingList [A] and processingUnit B rebuilds undoList as
        // [A, B].
        if (undoingList != null)
            for (PicEditUnit unit : undoingList)
            {
                pushUndo(unit);
            }

        pushUndo(processingUnit);
    }

    /**
     * 重做失败恢复重做列表
     */
    public void restoreRedo()
    {
        // Puts the failed unit back at the head, so the next redo takes it again.
        pushRedo(processingUnit);
    }

    public void clearUndo()
    {

    }

    /**
     * 清空重做列表
     */
    public void clearRedo()
    {
        if (redoList != null)
            redoList.clear();
    }

    public int getUndoSize()
    {
        if (undoList != null)
        {
            return undoList.size();
        }
        return 0;
    }

    public int getRedoSize()
    {
        if (redoList != null)
        {
            return redoList.size();
        }
        return 0;
    }

    private static class ProcessorHandler extends WeakHandler<PicEditProcessor>
    {

        private ProcessListener listener;

        public ProcessorHandler(PicEditProcessor picEditProcessor, ProcessListener listener)
        {
            super(picEditProcessor);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A message is dropped when getOwner returns no processor.
            PicEditProcessor processor = getOwner();
            if (processor == null)
            {
                return;
            }

            switch (msg.what)
            {
                case SUCCESS:
                    Bitmap result = (Bitmap) msg.obj;
                    if (listener != null)
                    {
                        listener.onSuccess(result);
                    }
                    break;
                case FAIL:
                    if (listener != null)
                    {
                        listener.onFail();
                    }
                    break;
            }
        }
    }

    /**
     * onStartProcess comes first, on the calling thread. Then onSuccess or onFail arrives through
     * the handler, while doNothing is called only when a null list is passed.
     */
    public interface ProcessListener
    {
        public void onSuccess(Bitmap result);

        public void onFail();

        public void onStartProcess();

        public void doNothing();
    }
}
