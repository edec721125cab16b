/*
 * Builds a new command table for a DeviceType, mapping command keys to ten-character hexadecimal
 * strings. TY_71142 gets the full set, TY_71143 gets three entries with its own strings, and Empty
 * gets no type-specific entries. After the branch, six query and KSN entries are added to every
 * table, so each returned table holds at least those. Callers get a fresh AbilityCommandImpl on
 * each call and can overwrite entries with putCommand.
 */
package com.cylalix.device.command;

public class AbilityCommandFactory {

    public static IAbilityCommand getAbilityInstance(DeviceType type) {
        IAbilityCommand command = null;
        // A null type matches no branch, so command stays null and the first shared putCommand
        // below throws NullPointerException.
        if (type == DeviceType.Empty) {
            command = new AbilityCommandImpl();
        } else if (type == DeviceType.TY_71142) {
            command = new AbilityCommandImpl();
            command.putCommand(IAbilityCommand.DISCONN_DEVICE, "F0CD000000");
            command.putCommand(IAbilityCommand.SET_DEVICENAME, "F0CE000000");
            command.putCommand(IAbilityCommand.SET_DEVICEMAC, "F0CE010006");
            command.putCommand(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, "F0A400FF00");
            command.putCommand(IAbilityCommand.QUERY_WORKKEYS_UPDATED, "F0FF000000");
            command.putCommand(IAbilityCommand.QUERY_MAINKEY_UPDATED, "F0FF000100");
            command.putCommand(IAbilityCommand.QUERY_DEVICESN, "FE01010600");
            command.putCommand(IAbilityCommand.QUERY_DEVICECSN, "F0B0000000");
            command.putCommand(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, "F08A010000");
            command.putCommand(IAbilityCommand.QUERY_MERNUM_TERNUM, "F0B0010000");
            command.putCommand(IAbilityCommand.QUERY_USERDEFINEDINFO, "F0EC000000");
            command.putCommand(IAbilityCommand.UPDATE_AID, "F0A3000000");
            command.putCommand(IAbilityCommand.UPDATE_RID, "F0A3010000");
            command.putCommand(IAbilityCommand.UPDATE_TERMERNUM, "F0F8000017");
            command.putCommand(IAbilityCommand.UPDATE_BATCHFLOWNUM, "F0A401FF06");
            command.putCommand(IAbilityCommand.UPDATE_USERDEFINEDINFO, "F0EC000100");
            command.putCommand(IAbilityCommand.UPDATE_DEVICESUBAPPPARAMS, "F08A000097");
            command.putCommand(IAbilityCommand.UPDATE_MAINKEY, "F0EB000014");
            command.putCommand(IAbilityCommand.UPDATE_TRANSKEY, "F0ED000010");
            command.putCommand(IAbilityCommand.UPDATE_TDK, "F0A5020014");
            command.putCommand(IAbilityCommand.UPDATE_PIK, "F0A5030014");
            command.putCommand(IAbilityCommand.UPDATE_MAK, "F0A5040014");
            command.putCommand(IAbilityCommand.CALCULATEMAC, "F0A6000000");
            command.putCommand(IAbilityCommand.TRADE_RESPONSE, "F0D300000E");
            command.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");
            command.putCommand(IAbilityCommand.QUERY_POWER, "F0A0000000");
            command.putCommand(IAbilityCommand.INPUT_PIN, "F0F1000000");
            command.putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, "F0F100FF00");
            command.putCommand(IAbilityCommand.INPUT_AUDIOPIN, "F0F5000108");
            command.putCommand(IAbilityCommand.CONFIRM_TRANSACTION, "F0D4000000");
            command.putCommand(IAbilityCommand.PRINT_SALES_SLIP, "F032000000");
            command.putCommand(IAbilityCommand.GET_AMOUNT_OF_UNPRINTED, "F036000000");
            command.putCommand(IAbilityCommand.REPRINT_SALES_SLIP, "F032000100");
            command.putCommand(IAbilityCommand.PRINT_CHARACTERIZED_SALES_SLIP, "F033000000");
            command.putCommand(IAbilityCommand.GET_PRINTER_PARAMS, "F034010000");
            command.putCommand(IAbilityCommand.SET_PRINTER_PARAMS, "F034000000");
            command.putCommand(IAbilityCommand.RESET_PRINTER_PARAMS, "F034000000");
            command.putCommand(IAbilityCommand.GET_DEVICE_INFO, "FE01010A00");
        } else if (type == DeviceType.TY_71143) {
            // This table lacks GETPIN_WITHPINBLOCK, CALCULATEMAC and UPDATE_MAINKEY.
            // setCommandFormat on it therefore rewrites SWIPE_CARD and INPUT_PIN and then returns
            // false, leaving those two already changed. On an Empty table it fails at once because
            // SWIPE_CARD is absent.
            command = new AbilityCommandImpl();
            command.putCommand(IAbilityCommand.SWIPE_CARD, "F0E1000000");
            command.putCommand(IAbilityCommand.QUERY_POWER, "F0E2000000");
            command.putCommand(IAbilityCommand.INPUT_PIN, "F0E3000000");
        }
        // These run for every type and are added after the branch, so they replace any earlier
        // value stored under the same key.
        command.putCommand(IAbilityCommand.QUERY_DEVICEPN, "FE01010300");
        command.putCommand(IAbilityCommand.QUERY_DEVICEVERSION, "FE01010400");
        command.putCommand(IAbilityCommand.QUERY_HARDWAREVERSION, "FE01010500");
        command.putCommand(IAbilityCommand.GET_KSN_INFO, "F06C000000");
        command.putCommand(IAbilityCommand.QUERY_DEVICEKSN, "FE01010900");
        command.putCommand(IAbilityCommand.QUERY_DEVICESUBVERSION, "F000010100");
        return command;
    }

}
