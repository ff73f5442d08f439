/*
 * Printer statuses with fixed integer codes that pass between classes as plain ints; getByCode
 * maps a code back and returns Unknown for any value not listed, such as 42.
 */
package ru.quaralix.utrans.hw;

enum PrinterState {
    Ok(0),
    Busy(1),
    OutOfPaper(2),
    Overheat(3),
    TimeOut(4),
    Malfunction(5),
    NoInstalledFont(6),
    BufferOverFlow(7),
    Unknown(8);

    private int code;

    PrinterState(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }

    public static PrinterState getByCode(int code){
        for(PrinterState state : PrinterState.values()){
            if(code == state.getCode())
                return state;
        }
        return Unknown;
    }
}
