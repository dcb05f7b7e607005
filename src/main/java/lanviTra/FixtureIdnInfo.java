package lanviTra;

import java.util.List;
import java.util.Map;

/**
 * The fixture fitted to a module: its name and FPGA version.
 */
public class FixtureIdnInfo {

    private String name;
    private String fpga_1;

    public void setName(String name) {
        this.name = name;
    }

    public void setFpga_1(String fpga_1) {
        this.fpga_1 = fpga_1;
    }

    /**
     * Unset fields are skipped; a fixture value that differs from the one held is recorded as a
     * conflict under the same key.
     */
    public void mergeFixtureIdnInfo(Map<String, String> details, List<String> detailsConflicts) {
        IDNInfo.mergeValue(details, detailsConflicts, "Fixture Name", name);
        IDNInfo.mergeValue(details, detailsConflicts, "Fixture FPGA", fpga_1);
    }
}
