package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.FilesystemRecordSpooler;

public class OutputChannelFactory {
    /**
     * Creates the output channel for the spooler type.
     *
     * @throws DRApiException if no channel exists for that spooler type
     */
    public static IOutputChannel<Record> create(MappedConfig config, SpoolerType spoolerType)
            throws DRCommonException {
        if (spoolerType == SpoolerType.FILESYSTEM) {
            // The wrapper and the spooler get the same config, so both see the same MLOPS_
            // settings.
            return new WrapperChannel(config, new FilesystemRecordSpooler(config));
        }
        // Also reached for a null type, since == does not dereference it; FILESYSTEM is the only
        // branch.
        throw new DRApiException("No output channel for spooler type " + spoolerType);
    }
}
