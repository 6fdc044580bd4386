#!/usr/bin/env bash
# Stand-in setup for the BOINC side of BoincTasks: prepares a data dir with test data and starts
# Debian's boinc-client on 127.0.0.1 (run mode never, nothing reaches outside this machine),
# together with project-server.py, the stand-in for the projects' web server.
#   boinc-client.sh start DIR GUI_RPC_PORT PASSWORD PROJECT_PORT
#   boinc-client.sh stop DIR
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

stop() {
    local dir=$1 pid
    for name in boinc project-server; do
        if [ -f "$dir/$name.pid" ]; then
            pid=$(cat "$dir/$name.pid")
            kill "$pid" 2> /dev/null || true
            for _ in $(seq 50); do kill -0 "$pid" 2> /dev/null || break; sleep 0.1; done
            kill -9 "$pid" 2> /dev/null || true
            rm -f "$dir/$name.pid"
        fi
    done
}

start() {
    local dir=$1 port=$2 password=$3 pport=$4
    local site=http://127.0.0.1:$pport platform
    platform=$(boinc --version | awk '{print $2}')
    stop "$dir"
    rm -rf "$dir" && mkdir -p "$dir/projects/127.0.0.1_${pport}_alpha" "$dir/projects/127.0.0.1_${pport}_beta"
    printf '%s' "$password" > "$dir/gui_rpc_auth.cfg"
    cat > "$dir/cc_config.xml" <<CC
<cc_config>
<options>
<dont_contact_ref_site>1</dont_contact_ref_site>
</options>
</cc_config>
CC
    # A pending upload of Beta Lab's finished task, 125 s into its transfer, retried in an hour.
    head -c 2048 /dev/zero > "$dir/projects/127.0.0.1_${pport}_beta/b1_result_0"
    local now deadline
    now=$(date +%s)
    deadline=$((now + 7 * 86400))
    {
        echo "<client_state>"
        project() { # url name team credit avg host_credit host_avg extra
            echo "<project>"
            echo "<master_url>$1</master_url>"
            echo "<project_name>$2</project_name>"
            echo "<user_name>tester</user_name>"
            echo "<team_name>$3</team_name>"
            echo "<user_total_credit>$4</user_total_credit>"
            echo "<user_expavg_credit>$5</user_expavg_credit>"
            echo "<host_total_credit>$6</host_total_credit>"
            echo "<host_expavg_credit>$7</host_expavg_credit>"
            echo "<scheduler_url>$1cgi</scheduler_url>"
            [ -n "$8" ] && echo "$8"
            echo "</project>"
        }
        app() { # name friendly version
            echo "<app>"; echo "<name>$1</name>"; echo "<user_friendly_name>$2</user_friendly_name>"; echo "</app>"
            echo "<app_version>"; echo "<app_name>$1</app_name>"; echo "<version_num>$3</version_num>"
            echo "<platform>$platform</platform>"; echo "<avg_ncpus>1</avg_ncpus>"; echo "</app_version>"
        }
        workunit() { # name app version
            echo "<workunit>"; echo "<name>$1</name>"; echo "<app_name>$2</app_name>"
            echo "<version_num>$3</version_num>"; echo "<rsc_fpops_est>1e12</rsc_fpops_est>"; echo "</workunit>"
        }
        result() { # name wu version state extra
            echo "<result>"; echo "<name>$1</name>"; echo "<wu_name>$2</wu_name>"
            echo "<platform>$platform</platform>"; echo "<version_num>$3</version_num>"
            echo "<state>$4</state>"; echo "<report_deadline>$deadline.000000</report_deadline>"
            echo "<received_time>$now.000000</received_time>"
            [ -n "$5" ] && echo "$5"
            echo "</result>"
        }
        # The client files apps, workunits and results under the project parsed before them.
        project "$site/alpha/" "Alpha & Co" "Team One" 1234567.5 2345.6 34567 456.7 ""
        app alpha_app "Alpha App" 714
        workunit a1 alpha_app 714; workunit a2 alpha_app 714; workunit a3 alpha_app 714
        result a1_0 a1 714 2 ""
        result a2_0 a2 714 2 ""
        result a3_0 a3 714 2 "<suspended_via_gui/>"
        project "$site/beta/" "Beta Lab" "Team Two" 98765 123.4 4321 12.5 "<dont_request_more_work/>"
        app beta_app "Beta App" 102
        workunit b1 beta_app 102
        echo "<file>"; echo "<name>b1_result_0</name>"; echo "<nbytes>2048.000000</nbytes>"
        echo "<max_nbytes>100000.000000</max_nbytes>"; echo "<status>1</status>"; echo "<upload_when_present/>"
        echo "<upload_url>$site/beta/upload</upload_url>"
        echo "<persistent_file_xfer><num_retries>1</num_retries><first_request_time>$now</first_request_time>"
        echo "<next_request_time>$((now + 3600))</next_request_time><time_so_far>125</time_so_far>"
        echo "<last_bytes_xferred>0</last_bytes_xferred><is_upload>1</is_upload></persistent_file_xfer>"; echo "</file>"
        result b1_0 b1 102 4 "<file_ref>
<file_name>b1_result_0</file_name>
<open_name>out</open_name>
</file_ref>"
        echo "<user_run_request>3</user_run_request>"
        echo "<user_gpu_request>3</user_gpu_request>"
        echo "<user_network_request>3</user_network_request>"
        echo "</client_state>"
    } > "$dir/client_state.xml"
    for name in alpha beta; do
        cat > "$dir/account_127.0.0.1_${pport}_$name.xml" <<ACC
<account>
<master_url>$site/$name/</master_url>
<authenticator>${name}_authenticator</authenticator>
</account>
ACC
    done
    # The projects the attach list offers: the two attached ones and Gamma, which is not.
    cat > "$dir/all_projects_list.xml" <<LIST
<projects>
<project>
<name>Gamma Research</name>
<url>$site/gamma/</url>
<general_area>Testing</general_area>
<platforms>
<name>windows_x86_64</name>
<name>x86_64-pc-linux-gnu</name>
<name>arm-android-linux-gnu</name>
</platforms>
</project>
<project>
<name>Beta Lab</name>
<url>$site/beta/</url>
<platforms>
<name>x86_64-apple-darwin</name>
</platforms>
</project>
</projects>
LIST
    python3 "$here/project-server.py" "$pport" > "$dir/project-server.log" 2>&1 &
    echo $! > "$dir/project-server.pid"
    (cd "$dir" && exec boinc --dir "$dir" --gui_rpc_port "$port" --no_gpus --skip_cpu_benchmarks \
        --no_info_fetch > "$dir/boinc.log" 2>&1) &
    echo $! > "$dir/boinc.pid"
    for _ in $(seq 100); do
        if (exec 3<> "/dev/tcp/127.0.0.1/$port") 2> /dev/null; then exit 0; fi
        sleep 0.1
    done
    echo "boinc did not start: $dir/boinc.log" >&2
    exit 1
}

case "${1:-}" in
    start) start "$2" "$3" "$4" "$5" ;;
    stop) stop "$2" ;;
    *) echo "usage: $0 start DIR PORT PASSWORD PROJECT_PORT | stop DIR" >&2; exit 2 ;;
esac
